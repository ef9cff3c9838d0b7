/*
 * Remote interface for payment settings: Alipay details, the pay password, carbon-card balance and
 * withdrawals. Each method returns RequestResult except getCarbonCard, which returns a bare
 * Double.
 */
package com.briverel.hessian;

import com.briverel.api.model.PayInfo;
import com.briverel.api.model.RequestResult;

import java.util.Map;

public interface IPayAPI {
	public RequestResult getAliPayInfo();

	public RequestResult updPayInfo(PayInfo info);

	public RequestResult isPayPsw(String userName);

	public RequestResult isPayInfo(String userName);

	public RequestResult updPayPsw(PayInfo info);

	public Double getCarbonCard(String username);

	public RequestResult updAlipay(String username, String alipay,
			String name);

	public RequestResult addWithdrawal(Map<String, Object> withdrawalInfo);

}
