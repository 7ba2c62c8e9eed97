// Stand-in for the platform's base of design metadata (id, number, name, application).
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractMetadata {

	private String id;
	private String key;
	private LocaleString name;
	private String bizappId;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public LocaleString getName() { return name; }
	public void setName(LocaleString name) { this.name = name; }
	public String getBizappId() { return bizappId; }
	public void setBizappId(String bizappId) { this.bizappId = bizappId; }
}
