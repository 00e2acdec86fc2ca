package net;

/**
 * Support shared by the requests of one client; the client only creates it.
 */
public class RequestSupport {
}
