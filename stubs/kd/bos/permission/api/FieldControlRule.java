// Stand-in for the platform's field permission rule (fields a user may not read or write).
package kd.bos.permission.api;

import java.util.List;
import java.util.Set;

public class FieldControlRule {
	private List<String> canNotReadRuleFields;
	private List<String> canNotWriteRuleFields;
	private Set<String> canNotReadFields;
	private Set<String> canNotWriteFields;

	public List<String> getCanNotReadRuleFields() { return canNotReadRuleFields; }
	public void setCanNotReadRuleFields(List<String> fields) { this.canNotReadRuleFields = fields; }
	public List<String> getCanNotWriteRuleFields() { return canNotWriteRuleFields; }
	public void setCanNotWriteRuleFields(List<String> fields) { this.canNotWriteRuleFields = fields; }
	public Set<String> getCanNotReadFields() { return canNotReadFields; }
	public void setCanNotReadFields(Set<String> fields) { this.canNotReadFields = fields; }
	public Set<String> getCanNotWriteFields() { return canNotWriteFields; }
	public void setCanNotWriteFields(Set<String> fields) { this.canNotWriteFields = fields; }
}
