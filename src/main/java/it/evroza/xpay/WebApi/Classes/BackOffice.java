package it.evroza.xpay.WebApi.Classes;

import android.content.Context;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiContabilizzaRequest;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiPayMailRequest;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiReportOrdiniRequest;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiReportPaymailRequest;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiSituazioneOrdineRequest;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiStornaRequest;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiContabilizzaResponse;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiPayMailResponse;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiReportOrdiniResponse;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiReportPaymailResponse;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiSituazioneOrdineResponse;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiStornaResponse;
import it.evroza.xpay.WebApi.Annotations.URI;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;
import it.evroza.xpay.WebApi.Utils.ApiUtils;

/**
 * Contiene la lista di metodi per accedere alle funzionalità di back office
 * da parte del marketplace.
 */
public final class BackOffice extends BaseManagement {

    /**
     * Every request below uses this context along with the timeout and environment inherited from
     * BaseManagement.
     */
    public BackOffice(Context context) {
        super(context);
    }

    /**
     * Utilizzabile per contabilizzare o rimborsare somme anche parziali
     * sempre in seguito ad un'autorizzazione precedentemente eseguita
     * e confermata.
     *
     * @param request  l'oggetto contenente i dati relativi alla transazione
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/bo/contabilizza")
    public void contabilizza(ApiContabilizzaRequest request, ApiResponseCallback<ApiContabilizzaResponse> callBack) {

        // These types repeat this method's parameter list in order. Change them together with the
        // declaration.
        final Class[] parameterTypes = new Class[] { ApiContabilizzaRequest.class, ApiResponseCallback.class };

        // The string must match this method's Java name. Rename both together.
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "contabilizza", parameterTypes);

        // The response class passed last must match the callback's type argument, here
        // ApiContabilizzaResponse.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiContabilizzaResponse.class);

    }

    /**
     * Utilizzabile per cancellare transazioni il cui buono d'ordine è stato annullato sul sito.
     *
     * @param request  l'oggetto contenente i dati relativi alla transazione
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/bo/storna")
    public void storna(ApiStornaRequest request, ApiResponseCallback<ApiStornaResponse> callBack) {

        // Only the request type differs from contabilizza. The callback stays the raw
        // ApiResponseCallback class.
        final Class[] parameterTypes = new Class[] { ApiStornaRequest.class, ApiResponseCallback.class };

        // If storna is renamed, this literal must follow it, since it names the method rather than
        // the path.
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "storna", parameterTypes);

        // The timeout and environment are read from the fields when the call is made, so setters
        // called earlier on this instance apply.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiStornaResponse.class);

    }

    /**
     * Utilizzabile per ottenere il report degli ordini di propria competenza.
     *
     * @param request  l'oggetto contenente i dati relativi alla transazione
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/bo/reportOrdini")
    public void reportOrdini(ApiReportOrdiniRequest request, ApiResponseCallback<ApiReportOrdiniResponse> callBack) {

        // The types follow the parameter list: ApiReportOrdiniRequest first, then
        // ApiResponseCallback.
        final Class[] parameterTypes = new Class[] { ApiReportOrdiniRequest.class, ApiResponseCallback.class };

        final String uri = ApiUtils.getURIByAPI(this.getClass(), "reportOrdini", parameterTypes);

        // The response class must be ApiReportOrdiniResponse to agree with the callback's generic
        // type.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiReportOrdiniResponse.class);

    }

    /**
     * Utilizzabile per ottenere i dati relativi ad un ordine.
     *
     * @param request  l'oggetto contenente i dati relativi alla transazione
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/bo/situazioneOrdine")
    public void situazioneOrdine(ApiSituazioneOrdineRequest request, ApiResponseCallback<ApiSituazioneOrdineResponse> callBack) {

        final Class[] parameterTypes = new Class[] { ApiSituazioneOrdineRequest.class, ApiResponseCallback.class };

        // The literal is the method name "situazioneOrdine", not the "/bo/situazioneOrdine" path.
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "situazioneOrdine", parameterTypes);

        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiSituazioneOrdineResponse.class);

    }

    /**
     * Utilizzabile per inviare al cliente finale un link di pagamento, per l'inserimento dei dati di pagamento.
     *
     * @param request  l'oggetto contenente i dati relativi alla transazione
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/bo/richiestaPayMail")
    public void richiestaPayMail(ApiPayMailRequest request, ApiResponseCallback<ApiPayMailResponse> callBack) {

        final Class[] parameterTypes = new Class[] { ApiPayMailRequest.class, ApiResponseCallback.class };

        // The literal must stay equal to the method name; the path in @URI is
        // "/bo/richiestaPayMail".
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "richiestaPayMail", parameterTypes);

        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiPayMailResponse.class);

    }

    /**
     * @param requestParameter l'oggetto contenente i dati relativi alla transazione
     * @param callBack         {@link ApiResponseCallback#onSuccess(Object)}
     *                         {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                         {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                         {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/bo/ReportPayMail")
    public void reportPaymail(ApiReportPaymailRequest requestParameter, ApiResponseCallback<ApiReportPaymailResponse> callBack) {

        // The types must track the signature, even though the first parameter is named
        // requestParameter.
        final Class[] parameterTypes = new Class[] { ApiReportPaymailRequest.class, ApiResponseCallback.class };

        // The literal is "reportPaymail" with a lowercase m, matching the Java method rather than
        // the "/bo/ReportPayMail" path.
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "reportPaymail", parameterTypes);

        // Passes requestParameter where the other methods pass request.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, requestParameter, callBack, ApiReportPaymailResponse.class);

    }
}
