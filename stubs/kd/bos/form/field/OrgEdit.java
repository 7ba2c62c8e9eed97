// Stand-in for the platform's organization field (F7 over bos_org).
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    public OrgEdit() {
        setBaseEntityId("bos_org");
    }
}
