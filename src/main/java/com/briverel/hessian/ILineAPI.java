package com.briverel.hessian;

/**
 * 路线信息
 *
 */
public interface ILineAPI {
}
