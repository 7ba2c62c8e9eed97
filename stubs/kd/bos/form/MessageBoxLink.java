// Stand-in for the platform's link inside a message box text.
package kd.bos.form;

public class MessageBoxLink {
    private int index;
    private String text;
    private String url;

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
