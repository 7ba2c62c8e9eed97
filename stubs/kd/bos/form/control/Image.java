// Stand-in for the platform's image control, a button that shows an image.
package kd.bos.form.control;

public class Image extends Button {
    private String url;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
