/*
 * Stand-in for the ad service's AdRequest (play-services-ads), which no registry reachable here
 * serves: only the builder RecipePage calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * Unlike the library's builder, this one has no setters, so every request is the same.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
