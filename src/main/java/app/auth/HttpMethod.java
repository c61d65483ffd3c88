/*
 * The two HTTP request methods, GET and POST, as enum constants.
 */
package app.auth;

public enum HttpMethod{
    GET, POST
}
