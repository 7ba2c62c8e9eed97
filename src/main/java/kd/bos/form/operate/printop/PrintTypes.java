/*
 * The two kinds of print operation: printing directly, or previewing.
 */
package kd.bos.form.operate.printop;

/**
 * 打印操作的类型：直接打印或预览
 */
public enum PrintTypes {
	Print, Preview
}
