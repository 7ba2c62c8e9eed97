// Stand-in for the platform's base column type of exporters.
package kd.bos.entity;

public interface IBaseColumn {
}
