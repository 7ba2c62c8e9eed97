package kd.bos.form.operate.printop;

/**
 * 表单插件实现此接口，在打印完成后收到通知
 */
public interface IPrintOperatePlugin {

	/**
	 * 打印（预览）生成结果之后触发；设置 e.setDoNext(false) 可阻止后续的预览和后续插件
	 */
	void afterDoPrintOperation(AfterDoPrintEventArgs e);
}
