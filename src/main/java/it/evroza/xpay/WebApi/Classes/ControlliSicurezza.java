package it.evroza.xpay.WebApi.Classes;

import android.content.Context;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiAggiungiBlackListRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiControllaBlackListRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiControllaEsistenzaCFPanRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiReportAssociazioniCFPanRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiReportBlackListRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiRimuoviBlackListRequest;
import it.evroza.xpay.Models.WebApi.Requests.ControlliSicurezza.ApiRimuoviCFPanRequest;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiAggiungiBlackListResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiControllaBlackListResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiControllaEsistenzaCFPanResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiReportAssociazioniCFPanResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiReportBlackListResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiRimuoviBlackListResponse;
import it.evroza.xpay.Models.WebApi.Responses.ControlliSicurezza.ApiRimuoviCFPanResponse;
import it.evroza.xpay.WebApi.Annotations.URI;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;
import it.evroza.xpay.WebApi.Utils.ApiUtils;

/**
 * Contiene la lista di metodi per implementare i controlli di sicurezza per l'operazione.
 */
public final class ControlliSicurezza extends BaseManagement {

    /**
     * The inherited timeout and environment apply to every call below until the setters change
     * them.
     */
    public ControlliSicurezza(Context context) {
        super(context);
    }

    /**
     * Utilizzabile per aggiungere alla blacklist un utente identificato dal suo codice fiscale
     * o identificativo univoco ({@code uniqueCustomerId}).
     *
     * @param request  l'oggetto {@link ApiAggiungiBlackListRequest} contenente i dati di richiesta
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/blacklist/aggiungi")
    public void aggiungiBlackList(ApiAggiungiBlackListRequest request, ApiResponseCallback<ApiAggiungiBlackListResponse> callBack) {

        // These types must list this method's parameters in order: ApiAggiungiBlackListRequest,
        // then ApiResponseCallback.
        final Class[] parameterTypes = new Class[] { ApiAggiungiBlackListRequest.class, ApiResponseCallback.class };

        // The literal names this Java method, not the "/blacklist/aggiungi" path. Rename both
        // together.
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "aggiungiBlackList", parameterTypes);

        // ApiAggiungiBlackListResponse must match the callback's type argument, or the two would
        // disagree.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiAggiungiBlackListResponse.class);

    }

    /**
     * Utilizzabile per rimuovere dalla blacklist un utente identificato dal suo codice fiscale
     * o identificativo univoco (uniqueCustomerId).
     *
     * @param request  l'oggetto {@link ApiRimuoviBlackListRequest} contenente i dati di richiesta
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/blacklist/rimuovi")
    public void rimuoviBlackList(ApiRimuoviBlackListRequest request, ApiResponseCallback<ApiRimuoviBlackListResponse> callBack) {

        // Same pattern as aggiungiBlackList; only the request type differs, so copy changes here
        // with care.
        final Class[] parameterTypes = new Class[] { ApiRimuoviBlackListRequest.class, ApiResponseCallback.class };

        // The string must equal "rimuoviBlackList" exactly, including case.
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "rimuoviBlackList", parameterTypes);

        // The environment and timeout are read when the call is made, so they reflect any setter
        // called before it.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiRimuoviBlackListResponse.class);

    }

    /**
     * Utilizzabile per controllare per un utente identificato dal suo codice fiscale
     * o identificativo univoco (uniqueCustomerId) la sua presenza all'interno della black list.
     *
     * @param request  l'oggetto contenente i dati di richiesta
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/blacklist/controlla")
    public void controllaBlackList(ApiControllaBlackListRequest request, ApiResponseCallback<ApiControllaBlackListResponse> callBack) {

        // The first type must be ApiControllaBlackListRequest to match the declared parameter.
        final Class[] parameterTypes = new Class[] { ApiControllaBlackListRequest.class, ApiResponseCallback.class };

        // If this method is renamed, this literal must be renamed with it.
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "controllaBlackList", parameterTypes);

        // The response class here pairs with the callback's generic type,
        // ApiControllaBlackListResponse.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiControllaBlackListResponse.class);

    }

    /**
     * Utilizzabile per estrarre informazioni di dettaglio per tutti gli utenti presenti in blacklist.
     *
     * @param request  l'oggetto {@link ApiReportBlackListRequest} contenente i dati di richiesta
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/blacklist/reportBlackList")
    public void reportBlackList(ApiReportBlackListRequest request, ApiResponseCallback<ApiReportBlackListResponse> callBack) {

        // The types repeat the signature in declaration order.
        final Class[] parameterTypes = new Class[] { ApiReportBlackListRequest.class, ApiResponseCallback.class };

        // The literal matches the method name "reportBlackList", not the path segment
        // "reportBlackList" under "/blacklist".
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "reportBlackList", parameterTypes);

        // The base domain comes from the shared static setting, not from this instance alone.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiReportBlackListResponse.class);

    }

    /**
     * Utilizzabile per controllare, a partire da un CodicePan, se esiste un'associazione PAN-CODICE FISCALE-UNIQUE CUSTOMER ID
     * in grado di impedire l'esecuzione del pagamento.
     *
     * @param request  l'oggetto {@link ApiControllaEsistenzaCFPanRequest} contenente i dati di richiesta
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/cfpan/controllaEsistenza")
    public void controllaEsistenzaCFPan(ApiControllaEsistenzaCFPanRequest request, ApiResponseCallback<ApiControllaEsistenzaCFPanResponse> callBack) {

        // The types must stay in step with the declared parameters,
        // ApiControllaEsistenzaCFPanRequest first.
        final Class[] parameterTypes = new Class[] { ApiControllaEsistenzaCFPanRequest.class, ApiResponseCallback.class };

        // The literal keeps the exact method name, including the capitalised "CFPan".
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "controllaEsistenzaCFPan", parameterTypes);

        // ApiControllaEsistenzaCFPanResponse must agree with the callback's type argument.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiControllaEsistenzaCFPanResponse.class);

    }

    /**
     * Rimuove tutte le associazioni codice pan-codice fiscale esistenti.
     *
     * @param request  l'oggetto {@link ApiRimuoviCFPanRequest} contenente i dati di richiesta
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/cfpan/rimuovi")
    public void rimuoviCFPan(ApiRimuoviCFPanRequest request, ApiResponseCallback<ApiRimuoviCFPanResponse> callBack) {

        // Only the request type separates this from the other CF-PAN calls. Keep the types in
        // declaration order.
        final Class[] parameterTypes = new Class[] { ApiRimuoviCFPanRequest.class, ApiResponseCallback.class };

        // The string must equal the method name "rimuoviCFPan", including case.
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "rimuoviCFPan", parameterTypes);

        // The timeout field is read at call time, so setTimeout must be called before this call to
        // take effect.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiRimuoviCFPanResponse.class);

    }

    /**
     * Permette di ottenere l'elenco di tutte le associazioni codice fiscale e codice pan presenti in base dati.
     *
     * @param request  l'oggetto {@link ApiReportAssociazioniCFPanRequest} contenente i dati di richiesta
     * @param callBack {@link ApiResponseCallback#onSuccess(Object)}
     *                 {@link ApiResponseCallback#onInvalidApiKey(MacException)}
     *                 {@link ApiResponseCallback#onDeviceRooted(DeviceRootedException)}
     *                 {@link ApiResponseCallback#onError(Response)}
     */
    @URI(uriName = "/cfpan/reportAssociazioni")
    public void reportAssociazioniCFPan(ApiReportAssociazioniCFPanRequest request, ApiResponseCallback<ApiReportAssociazioniCFPanResponse> callBack) {

        // The types must match the signature in order, ApiReportAssociazioniCFPanRequest then
        // ApiResponseCallback.
        final Class[] parameterTypes = new Class[] { ApiReportAssociazioniCFPanRequest.class, ApiResponseCallback.class };

        // The literal names the method, not the "/cfpan/reportAssociazioni" path. Change both
        // together on rename.
        final String uri = ApiUtils.getURIByAPI(this.getClass(), "reportAssociazioniCFPan", parameterTypes);

        // The response class passed last must agree with the callback's generic type.
        ApiRequestUtils.doRequest(context, timeout, selectedEnvironment, uri, request, callBack, ApiReportAssociazioniCFPanResponse.class);

    }

}
