// Stand-in for the platform's parameters of a mobile form being opened.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
