/*
 * Holds the base URL that every request class puts in front of its path.
 */
package com.opentok.webservices;

public abstract class Server {
  private static String baseUrl = "https://api.opentok.com";

  public static String getBaseURL() {
    return baseUrl;
  }

  public static void setBaseURL(String baseURL) {
    // Replaces the base URL for all later requests, and the change is seen by every class.
    baseUrl = baseURL;
  }
}
