// Stand-in for the platform's parameters of a mobile bill being opened.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class MobileBillShowParameter extends FormShowParameter {
}
