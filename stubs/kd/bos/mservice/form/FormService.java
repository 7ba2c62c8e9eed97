// Stand-in for the platform's form service: the application a form belongs to.
package kd.bos.mservice.form;

public interface FormService {
    String getAppId(String formId);
}
