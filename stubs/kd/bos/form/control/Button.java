// Stand-in for the platform's form button.
package kd.bos.form.control;

public class Button extends Control {
}
