// Stand-in for the platform's form label.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    private String customeStyles;

    public String getCustomeStyles() { return customeStyles; }
    public void setCustomeStyles(String customeStyles) { this.customeStyles = customeStyles; }
}
