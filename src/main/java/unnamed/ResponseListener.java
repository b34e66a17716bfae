/*
 * Callback that ServiceClient calls with each answer string a phone sends back.
 */
package unnamed;

/**
 * 接收手机端对请求的返回数据
 */
public interface ResponseListener {
    String onResponse(String response);
}
