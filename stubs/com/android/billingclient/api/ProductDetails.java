package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play Billing library's ProductDetails: a catalogue entry. An in-app product has a
 * one-time offer; a subscription has one base-plan offer (its offer token) with one recurring phase.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String formattedPrice;
    private final String offerToken;

    ProductDetails(String productId, String productType, String formattedPrice, String offerToken) {
        this.productId = productId;
        this.productType = productType;
        this.formattedPrice = formattedPrice;
        this.offerToken = offerToken;
    }

    public String getProductId() {
        return productId;
    }

    // the stand-in catalogue keeps no titles: a product is named by its id
    public String getName() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        if (!BillingClient.ProductType.INAPP.equals(productType))
            return null;
        return new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(productType))
            return null;
        // Every subscription here bills monthly in one infinitely recurring phase at the catalogue
        // price; Play Billing returns the base plan's configured period and phases.
        PricingPhase phase = new PricingPhase(formattedPrice, "P1M", PricingPhase.INFINITE_RECURRING);
        // The base plan id is the product id here and there is exactly one offer; in Play Billing
        // both come from how the product is configured.
        return Collections.singletonList(new SubscriptionOfferDetails(productId, null, offerToken,
                new PricingPhases(Collections.singletonList(phase))));
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken, PricingPhases pricingPhases) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        static final int INFINITE_RECURRING = 1;

        private final String formattedPrice;
        private final String billingPeriod;
        private final int recurrenceMode;

        PricingPhase(String formattedPrice, String billingPeriod, int recurrenceMode) {
            this.formattedPrice = formattedPrice;
            this.billingPeriod = billingPeriod;
            this.recurrenceMode = recurrenceMode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }
    }
}
