/*
 * Holds the device player read from a JSON answer: its id, two flags, the offers and a map of
 * message strings, where a missing key leaves 0, false or an empty collection. Offers are found by
 * identifier, and the per-offer availability check gives false for an unknown one. clone gives
 * each copy its own offer list, so offer URLs can be changed on it alone.
 */
package com.fenlania.internal.network.response;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device player from the device_players answer, with its offers and messages. A missing key
 * leaves its default.
 */
public class Player implements Cloneable {

    private int mPlayerId;
    private boolean mHasOffer;
    private boolean mServerToServer;
    /**
     * Never null: starts empty, and parsing only adds to it.
     */
    private ArrayList<Offer> mOffers = new ArrayList<>();
    private Map<String, String> mMessages = new HashMap<>();

    public Player() {
    }

    public Player(JSONObject jsonObject) {
        mPlayerId = jsonObject.optInt("id");
        mHasOffer = jsonObject.optBoolean("has_offer");
        mServerToServer = jsonObject.optBoolean("server_to_server");

        JSONArray offers = jsonObject.optJSONArray("offers");
        for (int i = 0; offers != null && i < offers.length(); i++) {
            mOffers.add(new Offer(offers.optJSONObject(i)));
        }

        JSONObject messages = jsonObject.optJSONObject("messages");
        if (messages != null) {
            for (Iterator<String> keys = messages.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString writes non-string values as text, so a message of 5 is stored as "5".
                mMessages.put(key, messages.optString(key));
            }
        }
    }

    /**
     * The offers are copied too, so changing an offer of the clone leaves this player as it is.
     */
    @Override
    public Player clone() throws CloneNotSupportedException {
        Player player = (Player) super.clone();
        // super.clone copies references, so the list is replaced before the offer copies go in;
        // the messages map stays shared between both players.
        player.mOffers = new ArrayList<>();
        for (Offer offer : mOffers) {
            player.mOffers.add(offer.clone());
        }
        return player;
    }

    public int getPlayerId() {
        return mPlayerId;
    }

    public boolean hasOffer() {
        return mHasOffer;
    }

    public boolean hasOffer(String offerIdentifier) {
        Offer offer = getOffer(offerIdentifier);
        // An identifier not in the list makes getOffer return null, so the answer is false
        // whatever the player-level flag says.
        return offer != null && offer.hasOffer();
    }

    public boolean isServerToServer() {
        return mServerToServer;
    }

    public List<Offer> getOffers() {
        return mOffers;
    }

    @Nullable
    public Offer getOffer(String identifier) {
        for (Offer offer : mOffers) {
            // The first offer with an equal identifier wins; a null argument matches none, since
            // parsed identifiers are never null and equals(null) is false.
            if (offer.getIdentifier().equals(identifier)) {
                return offer;
            }
        }
        return null;
    }

    public String getMessageForKey(String key) {
        return mMessages.get(key);
    }

    public static class Offer implements Cloneable {
        private final String mIdentifier;
        /**
         * The one field that can change after parsing, through setOfferUrl; each clone keeps its
         * own value.
         */
        private String mOfferUrl;
        private final String mAbandonUrl;
        private final String mOfferReason;
        private final String mReasonComment;
        private final boolean mHasOffer;

        Offer(JSONObject jsonObject) {
            mIdentifier = jsonObject.optString("identifier");
            mOfferUrl = jsonObject.optString("offer_url");
            // isNull is true for both a missing key and JSON null, and either gives a null abandon
            // URL where optString would give an empty string.
            mAbandonUrl = jsonObject.isNull("abandon_url") ? null : jsonObject.optString("abandon_url");
            mOfferReason = jsonObject.optString("offer_reason");
            mReasonComment = jsonObject.optString("reason_comment");
            mHasOffer = jsonObject.optBoolean("has_offer");
        }

        @Override
        protected Offer clone() throws CloneNotSupportedException {
            // A field copy is enough, since every field is a String or a boolean.
            return (Offer) super.clone();
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        public String getOfferUrl() {
            return mOfferUrl;
        }

        public void setOfferUrl(String offerUrl) {
            mOfferUrl = offerUrl;
        }

        @Nullable
        public String getAbandonUrl() {
            return mAbandonUrl;
        }

        public String getOfferReason() {
            return mOfferReason;
        }

        public String getReasonComment() {
            return mReasonComment;
        }

        public boolean hasOffer() {
            return mHasOffer;
        }
    }
}
