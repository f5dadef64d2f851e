package com.qualerix.livetranslate.link

/** Where [LinkClient] keeps the accepted pairing and the route that last reached the glasses. */
abstract class PhoneLinkStore {
    abstract var pairing: Pairing?
    abstract var lastRoute: String
}
