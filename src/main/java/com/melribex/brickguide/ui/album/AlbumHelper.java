/*
 * Builds full image URLs from album paths: completeUrl puts a fixed host in front of any path not
 * starting with "http", and thumbnail appends a fixed suffix.
 */
package com.melribex.brickguide.ui.album;

public class AlbumHelper {
    public static String completeUrl(String url) {
        StringBuilder sb = new StringBuilder();

        // For example, "img/a.jpg" gets the host and a slash, and "/img/a.jpg" gets only the host.
        // A URL that already starts with "http" comes back unchanged, so calling this twice has no
        // further effect.
        if(url.startsWith("http") == false) {
            sb.append("http://cdn.example");
            if(url.startsWith("/") == false) {
                sb.append("/");
            }
        }
        sb.append(url);
        return sb.toString();
    }

    public static String thumbnail(String url) {
        String output = completeUrl(url);
        output += "_s180";
        return output;
    }
}
