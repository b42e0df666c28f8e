/*
 * Extends the success callback with a second method that receives the exception when the work
 * fails.
 */
package cz.melleza.grada.ebookreader.tools.worker;

public interface IWorkerErrorCallBack<T> extends IWorkerCallBack<T> {
    void onException(Exception ex);
}
