package it.evroza.xpay.WebApi.Classes;

import android.content.Context;

import it.evroza.xpay.Activities.FrontOfficeQPActivity;
import it.evroza.xpay.CallBacks.FrontOfficeCallbackQP;
import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.XPay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Contiene i metodi per il pagamento sulla pagina di cassa ospitata dal gateway.
 */
public final class FrontOffice extends BaseManagement {

    public FrontOffice(Context context) {
        super(context);
    }

    /**
     * Apre la pagina di pagamento del gateway per la richiesta (alias, importo, divisa, codTrans, MAC,
     * url di esito e di annullo) in una schermata dell'SDK.
     *
     * @param request    l'oggetto contenente i dati del pagamento
     * @param navigation true: il tasto indietro torna alle pagine precedenti del gateway prima di annullare
     * @param callBack   {@link FrontOfficeCallbackQP#onConfirm} con l'esito del gateway,
     *                   {@link FrontOfficeCallbackQP#onCancel} se il cliente annulla,
     *                   {@link FrontOfficeCallbackQP#onError} se la pagina non si apre
     */
    public void paga(ApiFrontOfficeQPRequest request, boolean navigation, FrontOfficeCallbackQP callBack) {
        try {
            // The MAC must be set before the URL is built, since it is the last query parameter.
            request.setMac(XPay.macConfig.getParametricMAC(request));

            // Every value is URL-encoded except the amount, a long. A null alias, currency,
            // codTrans or MAC makes encode throw, and that reaches onError.
            String url = APIUrls.BASE_DOMAIN + APIUrls.FRONT_OFFICE_QP
                    + "?alias=" + encode(request.getAlias())
                    + "&importo=" + request.getAmount()
                    + "&divisa=" + encode(request.getCurrency())
                    + "&codTrans=" + encode(request.getCodTrans())
                    + "&url=" + encode(APIUrls.RESULT_URL)
                    + "&url_back=" + encode(APIUrls.CANCEL_URL)
                    + "&mac=" + encode(request.getMac());

            FrontOfficeQPActivity.start(context, url, navigation, callBack);
        } catch (Exception e) {
            // Any failure goes to the callback instead of the caller. The exception's message, and
            // so the Error's, may be null.
            callBack.onError(new ApiErrorResponse(new Error(e.getMessage())));
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // UTF-8 is always supported, so the checked exception is only declared, never expected.
        return URLEncoder.encode(value, "UTF-8");
    }
}
