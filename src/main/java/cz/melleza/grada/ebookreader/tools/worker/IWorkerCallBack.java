/*
 * Callback that receives the result of a background work unit when it succeeds.
 */
package cz.melleza.grada.ebookreader.tools.worker;

public interface IWorkerCallBack<T> {
    void onSucess(T result);
}
