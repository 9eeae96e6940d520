/*
 * Holds an eased inner action and a rate; init wraps the action and sets the rate, which stays 0
 * until init is called.
 */
package com.allatra.platformapi.action;

/**
 * Easing action whose curve is shaped by a rate.
 */
public class EaseRateAction extends ActionEase {

    /** The rate of the easing curve. **/
    protected float _rate;

    public EaseRateAction() {
    }

    protected void init(ActionInterval action, float rate) {
        super.init(action);
        _rate = rate;
    }
}
