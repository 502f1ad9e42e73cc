/*
 * Holds the data of one seat on the seat map as plain mutable state: the seat's and sector's
 * attribute maps, its price rows and chosen fare, a ticket map, a status string, an enabled flag,
 * and two drawables with a bounding rectangle for drawing. Nothing here computes a value. Every
 * getter returns the stored reference itself, so changes made through a returned map, list or Rect
 * act on this seat directly.
 */
package com.gardalio.helper;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Un posto della mappa di sala: attributi del posto e del settore, tariffe, stato di selezione e disegno.
 */
public class SeatMap {

    // prezzo, tipo biglietto e stato di prenotazione del posto selezionato
    public float price = 0;
    public boolean isBooking = false;
    public String idbiglietto;

    private HashMap<String, String> posto;
    private String status;
    private HashMap<String, String> settore;
    /**
     * Starts as an empty list, so getPrezzo returns a non-null list until setPrezzo is given null.
     */
    private ArrayList<HashMap<String, String>> prezzo = new ArrayList<HashMap<String, String>>();
    /**
     * Also starts empty rather than null, and setTariffa replaces the whole map rather than
     * merging into it.
     */
    private HashMap<String, String> tariffa = new HashMap<String, String>();
    private HashMap<String, Object> ticketo;
    private boolean isDx = false;
    private boolean isSx = false;
    /**
     * Seats start enabled, and only setEnabled changes that.
     */
    private boolean enabled = true;
    private Drawable image;
    private Drawable imageOriginal;
    /**
     * Starts as an empty Rect with every edge at zero, until its bounds are set on the returned
     * object or a new Rect is passed to setRect.
     */
    private Rect rect = new Rect();

    public SeatMap() {
    }

    public HashMap<String, String> getPosto() {
        return posto;
    }

    public void setPosto(HashMap<String, String> posto) {
        this.posto = posto;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public HashMap<String, String> getSettore() {
        return settore;
    }

    public void setSettore(HashMap<String, String> settore) {
        this.settore = settore;
    }

    public ArrayList<HashMap<String, String>> getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(ArrayList<HashMap<String, String>> prezzo) {
        this.prezzo = prezzo;
    }

    public HashMap<String, String> getTariffa() {
        return tariffa;
    }

    public void setTariffa(HashMap<String, String> tariffa) {
        this.tariffa = tariffa;
    }

    public HashMap<String, Object> getTicketo() {
        return ticketo;
    }

    public void setTicketo(HashMap<String, Object> ticketo) {
        this.ticketo = ticketo;
    }

    public void setIsDx(boolean isDx) {
        this.isDx = isDx;
    }

    public void setIsSx(boolean isSx) {
        this.isSx = isSx;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public Drawable getImageOriginal() {
        return imageOriginal;
    }

    public void setImageOriginal(Drawable imageOriginal) {
        this.imageOriginal = imageOriginal;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
