/*
 * Tracks an order's payment state, which starts at ToBePaid and is moved to Paid or Rejected by
 * the three mutators. It renders that state for confirmation as a JSON body holding the Payline
 * token, plus the error return code when rejected, and as a status word. Later calls overwrite
 * earlier state, so the last outcome wins.
 */
package fr.aldalio.app.model.basket;

import fr.aldalio.app.helper.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BasketPaylineObject {

    private OrderStatus orderStatus = OrderStatus.ToBePaid;
    private String paymentToken = "";
    private String paymentReturnCode = "";
    private String cmdID = "";

    /**
     * Marks the order paid without a token or command id, so confirmation then sends the token
     * left from earlier calls, or an empty one.
     */
    public void paymentConfirmedByCarteCadeauOrBonAchatOrCodeAvantage(){
        orderStatus = OrderStatus.Paid;
    }

    public void paymentConfirmedSet(String paymentSet, String cmdIDSet){
        // The return code from an earlier failure is left in place but is not sent once the order
        // is Paid.
        orderStatus = OrderStatus.Paid;
        paymentToken = paymentSet;
        cmdID = cmdIDSet;
    }

    public void paymentFailed(String paymentSet, String paymentReturnCodeSet){
        orderStatus = OrderStatus.Rejected;
        paymentToken = paymentSet;
        paymentReturnCode = paymentReturnCodeSet;
    }

    public OrderStatus orderStatusGet(){
        return orderStatus;
    }

    /**
     * Returns an empty string for ToBePaid or when building the JSON throws. Example: Rejected
     * with token "t" and code "c" gives an object with payline_token "t" and
     * payline_error_return_code "c".
     */
    public String toJSONForConfirmation(){
        try {
            switch (orderStatus) {
                case Paid:
                    JSONObject paidJSON = new JSONObject();
                    paidJSON.put("payline_token", paymentToken);
                    return paidJSON.toString();
                case Rejected:
                    JSONObject rejectedJSON = new JSONObject();
                    rejectedJSON.put("payline_token", paymentToken);
                    rejectedJSON.put("payline_error_return_code", paymentReturnCode);
                    return rejectedJSON.toString();
                case ToBePaid:
                    Log.d("BasketPaylineObject", "buildJSONForConfirmation - orderStatus is toBePaid");
                    return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String paymentStatusForConfirmation() {
        // Maps the state to OK, ERROR, or an empty string while still unpaid.
        switch (orderStatus) {
            case Paid:
                return "OK";
            case Rejected:
                return "ERROR";
            case ToBePaid:
                return "";
        }
        return "";
    }

    public String cmdIDGet() {

        // Set only by paymentConfirmedSet, so it stays empty after other payment outcomes.
        return cmdID;
    }
}
