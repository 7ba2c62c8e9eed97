// Stand-in for the platform's form designer service interface (the designer calls its implementation on save, preview and copy).
package kd.bos.service;

import java.util.Map;

public interface IFormDesignService {

	void beforeSave(Map<String, Object> content);

	boolean isCanEditTpl(String tplId);

	void afterSave(Map<String, Object> content);

	String preview(String pageId, String formId, String templateFormId);

	Map<String, Object> copyPrintMetadata(Map<String, Object> params);

	boolean isOldPrintClose();

	void afterCreateTpl(Map<String, Object> params);
}
