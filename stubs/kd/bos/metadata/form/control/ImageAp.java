// Stand-in for the platform's image control metadata, turned into a control description added at run time.
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ImageAp {
    private String key;
    private String imageKey;
    private LocaleString width;
    private LocaleString height;
    private boolean clickable;

    public void setKey(String key) { this.key = key; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
    public void setWidth(LocaleString width) { this.width = width; }
    public void setHeight(LocaleString height) { this.height = height; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("key", key);
        control.put("type", "image");
        control.put("imageKey", imageKey);
        control.put("width", width == null ? null : width.getLocaleValue());
        control.put("height", height == null ? null : height.getLocaleValue());
        control.put("clickable", clickable);
        return control;
    }
}
