package it.evroza.xpay.CallBacks;

import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;

/**
 * Outcome of a payment on the gateway's hosted page.
 */
public interface FrontOfficeCallbackQP {

    /** The gateway returned to the result URL: check {@link ApiFrontOfficeQPResponse#isValid()}. */
    void onConfirm(ApiFrontOfficeQPResponse response);

    /** The customer left the payment page. */
    void onCancel(ApiFrontOfficeQPResponse response);

    /** The payment page could not be opened or loaded. */
    void onError(ApiErrorResponse error);
}
