/*
 * Declares an empty public class that holds no state or behaviour.
 */
package net;

public class TMXQuote {
}
