/*
 * Single-method contract asking an implementer to reload all its data.
 */
package selderia.notes;

/**
 * "强制全量刷新"接口。
 */
public interface Refreshable {
    void forceRefresh();
}
