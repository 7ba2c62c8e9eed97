// Stand-in for the platform's operation log entry of an application.
package kd.bos.log.api;

import java.util.Date;

public class OpLogAppInfo {

	private long userID;
	private long orgID;
	private String clientIP;
	private Date opTime;
	private String bizAppID;
	private String bizObjID;
	private String clientType;
	private String opKey;
	private String opName;
	private String keyWord;
	private String opDescription;
	private String status;

	public long getUserID() { return userID; }
	public void setUserID(long userID) { this.userID = userID; }
	public long getOrgID() { return orgID; }
	public void setOrgID(long orgID) { this.orgID = orgID; }
	public String getClientIP() { return clientIP; }
	public void setClientIP(String clientIP) { this.clientIP = clientIP; }
	public Date getOpTime() { return opTime; }
	public void setOpTime(Date opTime) { this.opTime = opTime; }
	public String getBizAppID() { return bizAppID; }
	public void setBizAppID(String bizAppID) { this.bizAppID = bizAppID; }
	public String getBizObjID() { return bizObjID; }
	public void setBizObjID(String bizObjID) { this.bizObjID = bizObjID; }
	public String getClientType() { return clientType; }
	public void setClientType(String clientType) { this.clientType = clientType; }
	public String getOpKey() { return opKey; }
	public String getOpName() { return opName; }
	public void setOpName(String opKey, String opName) { this.opKey = opKey; this.opName = opName; }
	public String getKeyWord() { return keyWord; }
	public void setKeyWord(String keyWord) { this.keyWord = keyWord; }
	public String getOpDescription() { return opDescription; }
	public void setOpDescription(String opDescription) { this.opDescription = opDescription; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
}
