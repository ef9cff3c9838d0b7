/*
 * Contract for a server reply that carries an integer status code and a message.
 */
package com.briverel.api.model;

public interface IRequestResult {
    int getCode();
    void setCode(int code);
    void setMsg(String msg);
}
