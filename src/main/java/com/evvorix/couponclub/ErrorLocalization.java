/*
 * Turns a known error string into user-facing text from the app's string resources. Matching uses
 * exact, case-sensitive equality down one if/else chain, so only the listed spellings are
 * recognised. Null, empty and unmatched input all fall back to the unknown-error resource. Every
 * matched branch reads a resource except "Not found", which returns a fixed lowercase literal.
 */
package com.evvorix.couponclub;

import android.content.Context;

public class ErrorLocalization {
    protected static final String TAG = "ErrorLocalization";

    /**
     * The context is used for every result except the "Not found" one, so a null context throws
     * for any other input. For example, "invalid credentials" in lowercase matches no branch and
     * returns the unknown-error text, while "Invalid Credentials" returns the invalid_credentials
     * resource.
     */
    public static String localize(final Context context, final String errorString) {
        final String result;

        // Null is tested before length(), so a null errorString never reaches any of the equals()
        // calls below.
        if(errorString == null || errorString.length() == 0) {
            result = context.getResources().getString(R.string.an_unknown_error_occured);
        }
        else {
            // This branch returns the literal "not found" without a resource lookup, so the text
            // is the same in every locale.
            if(errorString.equals("Not found")) {
                result = "not found";
            }
            else if(errorString.equals("UserName already used")) {
                result = context.getResources().getString(R.string.username_already_used);
            }
            else if(errorString.equals("Access denied")) {
                result = context.getResources().getString(R.string.access_denied);
            }
            else if(errorString.equals("A person is already linked to this account")) {
                result = context.getResources().getString(R.string.a_person_is_already_linked_to_this_account);
            }
            else if(errorString.equals("parameter \"person.iban\" is not correct or has been used before")) {
                result = context.getResources().getString(R.string.iban_is_not_correct_or_hs_been_used_before);
            }
            else if(errorString.equals("Invalid or missing input parameters")) {
                result = context.getResources().getString(R.string.invalid_or_missing_input_parameters);
            }
            else if(errorString.equals("Invalid or missing “Auth-Token” headers")) {
                result = context.getResources().getString(R.string.invalid_or_missing_authtoken_headers);
            }
            else if(errorString.equals("Invalid or missing “Api-Key” or “Auth-Token” headers")) {
                result = context.getResources().getString(R.string.invalid_or_missing_apikey_or_authtoken_headers);
            }
            else if(errorString.equals("Invalid IP address or not enough permissions")) {
                result = context.getResources().getString(R.string.invalid_ip_address_or_not_enough_permissions);
            }
            else if(errorString.equals("Too many requests")) {
                result = context.getResources().getString(R.string.too_many_requests);
            }
            else if(errorString.equals("SessionExpired")) {
                // Only the single-word form "SessionExpired" is matched here.
                result = context.getResources().getString(R.string.loginsessionexpired);
            }
            else if(errorString.equals("An unknown error occured")) {
                // This explicit match gives the same text as the final fallback.
                result = context.getResources().getString(R.string.an_unknown_error_occured);
            }
            else if(errorString.equals("Could not connect to the server.")) {
                result = context.getResources().getString(R.string.could_not_connect_to_the_server);
            }
            else if(errorString.equals("Invalid Credentials") || errorString.equals("InvalidCredentials")) {
                // Both spellings, with and without the space, map to one resource; the connection
                // error branch further down does the same.
                result = context.getResources().getString(R.string.invalid_credentials);
            }
            else if(errorString.equals("Invalid Password")) {
                result = context.getResources().getString(R.string.invalid_password);
            }
            else if(errorString.equals("Inactive Account")) {
                result = context.getResources().getString(R.string.inactive_account);
            }
            else if(errorString.equals("Username not found")) {
                result = context.getResources().getString(R.string.username_not_found);
            }
            else if(errorString.equals("Mail already sent")) {
                result = context.getResources().getString(R.string.mail_already_sent);
            }
            else if (errorString.equals("Credentials not found")) {
                // This input and the one in the next branch share the novalidemail resource.
                result = context.getResources().getString(R.string.novalidemail);
            }
            else if (errorString.equals("Je e-mailadres is nog niet bevestigd")) {
                result = context.getResources().getString(R.string.novalidemail);
            }
            else if (errorString.equals("Username already linked to other account")) {
                result = context.getResources().getString(R.string.username_already_linked_to_other_account);
            }
            else if (errorString.equals("Unable to create the credentials")) {
                result = context.getResources().getString(R.string.gebruikersnaam_kan_niet_aangemaakt_worden);
            }
            else if(errorString.equals("Fatal Error")) {
                result = context.getResources().getString(R.string.fatal_error);
            }
            else if(errorString.equals("Connection Error") || errorString.equals("ConnectionError")) {
                result = context.getResources().getString(R.string.the_internet_connection_appears_to_be_offline);
            }
            else if(errorString.equals("Invalid \"firstName\" parameter")) {
                // The three name-field inputs match only when they include the double quotes
                // around the parameter name, exactly as in the literals.
                result = context.getResources().getString(R.string.er_is_geen_geldige_voornaam_ingevuld);
            }
            else if(errorString.equals("Invalid \"infix\" parameter")) {
                result = context.getResources().getString(R.string.er_is_geen_geldige_infix_ingevuld);
            }
            else if(errorString.equals("Invalid \"lastName\" parameter")) {
                result = context.getResources().getString(R.string.er_is_geen_geldige_achternaam_ingevuld);
            }
            else if(errorString.equals("Account not activated")) {
                result = context.getResources().getString(R.string.je_account_is_nog_niet_geactiveerd);
            }
            else if(errorString.equals("InvalidReview")) {
                result = context.getResources().getString(R.string.review_invalid_content);
            }

            else {
                // Any string not spelled exactly like one of the literals above gets the same
                // unknown-error text as null or empty input.
                result = context.getResources().getString(R.string.an_unknown_error_occured);
            }
        }

        return result;
    }
}
