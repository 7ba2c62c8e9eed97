// Stand-in for the platform's marker of a view whose data can be exported to Excel (report views).
package kd.bos.export;

public interface IExportExcelOperate {
}
