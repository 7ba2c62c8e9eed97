-- Stand-in database (H2, in memory), built on first use by kd.bos.db.StandInDatabase.
-- An entity is the table or view named after it, with one column per field; the primary key is "id".
-- Reference fields: column x holds the referenced pk, quoted dotted columns "x.name" etc. hold the referenced values.
-- Tables and views are grouped by the part of the project that uses them, under a comment line naming the part.

-- data and session stand-in, template org control
CREATE SEQUENCE kd_id_seq START WITH 100000;

CREATE TABLE bos_sysparam (paramkey VARCHAR(100) PRIMARY KEY, paramvalue VARCHAR(2000));

CREATE TABLE bos_usersetting (userid BIGINT NOT NULL, settingkey VARCHAR(200) NOT NULL, setting CLOB,
    PRIMARY KEY (userid, settingkey));

CREATE TABLE bos_org (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(200));

CREATE TABLE t_org_structure (fid BIGINT PRIMARY KEY, forgid BIGINT, fparentid BIGINT, fisleaf CHAR(1) DEFAULT '1',
    flongnumber VARCHAR(500), fviewnumber VARCHAR(20) DEFAULT '15');

CREATE VIEW bos_org_structure AS SELECT s.fid AS id, s.forgid AS org, o.number AS "org.number", o.name AS "org.name",
    s.fparentid AS parent, s.fisleaf AS isleaf, s.flongnumber AS longnumber, s.fviewnumber AS "view.number"
    FROM t_org_structure s LEFT JOIN bos_org o ON o.id = s.forgid;

-- org permission of a user: one row per permitted org, or a row with allorg '1' for every org; appid null = any app
CREATE TABLE perm_userorg (userid BIGINT NOT NULL, appid VARCHAR(50), orgid BIGINT, allorg CHAR(1) DEFAULT '0');

CREATE TABLE bos_devportal_bizapp (id VARCHAR(50) PRIMARY KEY, number VARCHAR(50), name VARCHAR(200), isv VARCHAR(50),
    allusers CHAR(1) DEFAULT '0', parentid VARCHAR(50), type CHAR(1));

-- new print template metadata (type 'B'; old ones converted to it keep 'A')
CREATE TABLE bos_print_meta (id VARCHAR(50) PRIMARY KEY, number VARCHAR(100), name VARCHAR(200), type CHAR(1) DEFAULT 'B',
    biztype CHAR(1) DEFAULT '0', tpltype CHAR(1) DEFAULT '1', masterid VARCHAR(50), formid VARCHAR(100), creator BIGINT,
    modifier BIGINT, bizappid VARCHAR(50), createtime TIMESTAMP, modifytime TIMESTAMP, org BIGINT, status CHAR(1),
    enable CHAR(1), version VARCHAR(20));

-- old-style print template metadata
CREATE TABLE bos_oldprinttpl (id VARCHAR(50) PRIMARY KEY, number VARCHAR(100), name VARCHAR(200), bizappid VARCHAR(50),
    basedatafield VARCHAR(100), "basedatafield.number" VARCHAR(100), modifierid BIGINT, isv VARCHAR(50));

CREATE TABLE t_bas_printtplinfo (fid BIGINT PRIMARY KEY, fprinttplid VARCHAR(50), fbillformid VARCHAR(100),
    fnumber VARCHAR(100), fname VARCHAR(200), fenable CHAR(1) DEFAULT '1', ftype CHAR(1) DEFAULT 'B',
    fisdefault CHAR(1) DEFAULT '0', fctrlstrategy CHAR(1), fcreateorg BIGINT, fmodifytime TIMESTAMP, fmodifierid BIGINT);

CREATE TABLE t_bas_printtplinfousage (fid BIGINT PRIMARY KEY, fuseorgid BIGINT, fdataid BIGINT, fctrlstrategy CHAR(1),
    fisassign CHAR(1), fcreateorgid BIGINT);

CREATE VIEW bos_manageprinttpl AS SELECT i.fid AS id, i.fnumber AS number, i.fname AS name, i.fbillformid AS billformid,
    i.fenable AS enable, i.ftype AS type, i.fisdefault AS isdefault, i.fctrlstrategy AS ctrlstrategy,
    i.fcreateorg AS createorg, o.number AS "createorg.number", o.name AS "createorg.name",
    i.fprinttplid AS printtplid, m.id AS "printtplid.id", m.number AS "printtplid.number", m.name AS "printtplid.name",
    m.type AS "printtplid.type"
    FROM t_bas_printtplinfo i LEFT JOIN bos_org o ON o.id = i.fcreateorg LEFT JOIN bos_print_meta m ON m.id = i.fprinttplid;

CREATE VIEW bas_manageprinttpl AS SELECT i.fid AS id, i.fnumber AS number, i.fname AS name, i.fbillformid AS billformid,
    i.fenable AS enable, i.ftype AS type, i.fisdefault AS isdefault, i.fctrlstrategy AS ctrlstrategy,
    i.fcreateorg AS createorg, o.number AS "createorg.number", o.name AS "createorg.name",
    i.fprinttplid AS printtplid, COALESCE(f.id, m.id) AS "printtplid.id", COALESCE(f.number, m.number) AS "printtplid.number",
    COALESCE(f.name, m.name) AS "printtplid.name"
    FROM t_bas_printtplinfo i LEFT JOIN bos_org o ON o.id = i.fcreateorg LEFT JOIN bos_oldprinttpl f ON f.id = i.fprinttplid
    LEFT JOIN bos_print_meta m ON m.id = i.fprinttplid;

CREATE VIEW bos_svc_printtplinfousage AS SELECT fid AS id, fdataid, fuseorgid, fcreateorgid, fctrlstrategy, fisassign
    FROM t_bas_printtplinfousage;

-- forms and entities of the design metadata store (kd.bos.metadata.dao.MetadataDao)
CREATE TABLE bos_formmeta (id VARCHAR(50) PRIMARY KEY, number VARCHAR(100), name VARCHAR(200), entityid VARCHAR(50),
    bizappid VARCHAR(50), modeltype VARCHAR(50));

-- cloud printers (printer list, Bluetooth printer picker, printer name upgrade)
CREATE TABLE bos_cloudprintservice (id BIGINT PRIMARY KEY, number VARCHAR(50), name VARCHAR(200), servicetype CHAR(1),
    enable CHAR(1) DEFAULT '1', fnumber VARCHAR(50) GENERATED ALWAYS AS (number));

CREATE TABLE t_bas_cloudprinter (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(200), fprinteraddress VARCHAR(200),
    fgroupid BIGINT, fenable CHAR(1) DEFAULT '1', fuseorgid BIGINT);

CREATE TABLE t_bas_cloudprinter_l (fpkid VARCHAR(50) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(200));

CREATE VIEW bos_cloudprintmanage AS SELECT p.fid AS id, p.fnumber AS number, p.fname AS name, p.fprinteraddress AS printeraddress,
    p.fenable AS enable, p.fgroupid AS "group", s.number AS "group.number", s.servicetype AS "group.servicetype",
    p.fuseorgid AS useorg, p.fnumber AS fnumber
    FROM t_bas_cloudprinter p LEFT JOIN bos_cloudprintservice s ON s.id = p.fgroupid;

-- print operations (print log of the operations, jobs sent to cloud printers, print task results)
CREATE TABLE bos_print_logs (id BIGINT PRIMARY KEY, formid VARCHAR(100), billtype BIGINT, createtime TIMESTAMP,
    creater BIGINT, template VARCHAR(50), bizobjid VARCHAR(50), operationtype VARCHAR(100));

CREATE TABLE t_svc_printjob (fid BIGINT PRIMARY KEY, fprinterid BIGINT, fname VARCHAR(500), ffilepath VARCHAR(1000));

-- print task results: the export type of a task and the files it produced (attach ids: task id + number)
CREATE TABLE t_svc_printresult (ftaskid VARCHAR(50) PRIMARY KEY, fexttype VARCHAR(50));
CREATE TABLE t_svc_printattach (fattachid VARCHAR(60) PRIMARY KEY, ftaskid VARCHAR(50), fseq INT, ffilename VARCHAR(500),
    ffilepath VARCHAR(1000));

-- paper setting and list/report PDF export (print fonts)
CREATE TABLE bos_prt_font (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(200), alias VARCHAR(200),
    tenantid VARCHAR(50), source CHAR(1), billstatus CHAR(1) DEFAULT 'B', ordernum INT, createtime TIMESTAMP);
-- the paper setting dialog's fields with their defaults (the values a new dialog starts with)
CREATE TABLE bos_papersetting (id BIGINT PRIMARY KEY, paper VARCHAR(10) DEFAULT 'a4', orentation VARCHAR(20) DEFAULT 'vertical',
    wrap BOOLEAN DEFAULT FALSE, margintop DECIMAL(10, 1) DEFAULT 8.5, marginleft DECIMAL(10, 1) DEFAULT 10.6,
    marginbottom DECIMAL(10, 1) DEFAULT 8.5, marginright DECIMAL(10, 1) DEFAULT 10.6, wide VARCHAR(20) DEFAULT 'customwide',
    wideproportion INT DEFAULT 100, printtitle VARCHAR(200) DEFAULT '', listfieldfont INT DEFAULT 9,
    listlineheight VARCHAR(20) DEFAULT 'fixedheight', fixedheightvalue INT DEFAULT 18, printremark BOOLEAN DEFAULT FALSE,
    enablewatermark BOOLEAN DEFAULT FALSE, listfont VARCHAR(200));

-- print designer service, font property, dev-portal template pages
-- names of bos_print_meta per language
CREATE TABLE t_svc_printmeta_L (fpkid VARCHAR(50) PRIMARY KEY, fid VARCHAR(50), flocaleid VARCHAR(20), fname VARCHAR(200));

-- names of permission items
CREATE TABLE perm_permitem (id VARCHAR(50) PRIMARY KEY, name VARCHAR(200));

-- the data center's registered developer (kd.bos.isv.ISVService)
CREATE TABLE bos_isvinfo (id VARCHAR(50) PRIMARY KEY, name VARCHAR(200));

-- business objects of the dev portal (dentityid: the design id of the entity in bos_formmeta)
CREATE TABLE bos_entityobject (id VARCHAR(50) PRIMARY KEY, number VARCHAR(100), name VARCHAR(200), dentityid VARCHAR(50));

-- the app and unit a form is placed in
CREATE TABLE bos_devportal_unitrelform (id VARCHAR(50) PRIMARY KEY, form VARCHAR(50), bizapp VARCHAR(50), bizunit VARCHAR(50));

-- operation log (kd.bos.servicehelper.log.LogServiceHelper)
CREATE TABLE t_log_appoperation (fid BIGINT PRIMARY KEY, fuserid BIGINT, forgid BIGINT, fbizappid VARCHAR(50),
    fbizobjid VARCHAR(100), fopkey VARCHAR(100), fopname VARCHAR(200), fkeyword VARCHAR(200), fopdescription VARCHAR(2000),
    fstatus CHAR(1), fclientip VARCHAR(50), fclienttype VARCHAR(50), foptime TIMESTAMP);

-- template matching (bill types, bill parameters, print conditions, printing schemes)
CREATE TABLE bos_billtype (id BIGINT PRIMARY KEY, number VARCHAR(100), name VARCHAR(200), enable CHAR(1) DEFAULT '1',
    printafteraudit CHAR(1) DEFAULT '0', controlprintcount CHAR(1) DEFAULT '0', maxprintcount INT DEFAULT 0,
    defprinttemplate VARCHAR(100), billformid VARCHAR(100));

CREATE TABLE bos_billparameter (id BIGINT PRIMARY KEY, formid VARCHAR(100), printcondition VARCHAR(200),
    printconditionvalue VARCHAR(4000), showprogressrowcount INT);

-- conditions: JSON list of rows (filtername, filtertype 1 = filter / 2 = other, filtertemplateid, filtercondition, enable)
CREATE TABLE bos_printcondition (id BIGINT PRIMARY KEY, billnumber VARCHAR(100), priority CHAR(1) DEFAULT '0',
    conditions VARCHAR(4000));

CREATE TABLE bos_printingscheme (id BIGINT PRIMARY KEY, number VARCHAR(100), billformid VARCHAR(100),
    ispreference CHAR(1) DEFAULT '0', enable CHAR(1) DEFAULT '1', defaulttemplate VARCHAR(50), defaulcloudprinter BIGINT,
    approveline VARCHAR(50), ordertype VARCHAR(50), includesubmit CHAR(1), includeimage CHAR(1));

-- administrators and the permissions granted to them (PermissionServiceHelper.isAdminUser, AdminPermCache)
CREATE TABLE perm_adminuser (userid BIGINT PRIMARY KEY);
CREATE TABLE perm_adminperm (userid BIGINT NOT NULL, appid VARCHAR(50), entitynum VARCHAR(100), permitemid VARCHAR(50));

-- print settings (languages offered for printing: printflag '1')
CREATE TABLE inte_enabledlang (id BIGINT PRIMARY KEY, number VARCHAR(20), name VARCHAR(100), printflag CHAR(1) DEFAULT '1');
