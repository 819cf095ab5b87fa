/*
 * Defines what a widget may ask of the screen that shows it. Widgets read and write the view's
 * values through getScope and learn of changes through watch. They start other activities and get
 * the results through startActivity or claimRequestCode. They run the view's script functions
 * through the queue, perform and link methods, and call nextTick to have the widgets refreshed
 * afterwards.
 */
package com.brinorio.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brinorio.Evaluable;
import com.brinorio.ExpressionWatcher;
import com.brinorio.android.widgets.Widget;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.Link;
import com.brinorio.rhino.ui.ViewInstance;

/**
 * What a widget is given by the screen that shows it (ViewActivity): the activity, the view's
 * values, other activities started for a result, and the view's actions.
 */
public interface WidgetEnvironment {

    /**
     * The activity hosting the view, used by widgets to inflate layouts, open dialogs and show
     * toasts.
     */
    FragmentActivity getActivity();

    /**
     * The values the view's widgets read and write.
     */
    Evaluable getScope();

    /**
     * The shown view instance, through which widgets reach the view and its application.
     */
    ViewInstance getViewInstance();

    /**
     * The watcher is told of each change of the expression's value, checked on every refresh.
     */
    void watch(String expression, ExpressionWatcher watcher);

    /**
     * Starts an activity whose result is handed to claimingWidget's onActivityResult, with extra.
     */
    void startActivity(Widget claimingWidget, Intent intent, Bundle extra);

    /**
     * The result of an activity started with requestCode goes to claimingWidget, with extra.
     */
    void claimRequestCode(Widget claimingWidget, int requestCode, Bundle extra);

    /**
     * Runs a script function of the view after those already queued.
     */
    void queueAction(FunctionCall action);

    /**
     * Like queueAction, but one with the same tag still waiting is replaced.
     */
    void queueOne(String tag, FunctionCall action);

    /**
     * Runs a script function at once, if the view may act now.
     */
    void performAction(FunctionCall action);

    /**
     * Runs a button's function, after checking the view's input when validate is set.
     */
    void performButtonAction(FunctionCall action, boolean validate);

    /**
     * Follows a link, after checking the view's input when validate is set.
     */
    void performLink(Link link, boolean validate);

    /**
     * Whether failures are shown on the widgets: once the view has been checked and failed.
     */
    boolean showValidationErrors();

    /**
     * Refreshes the view's widgets shortly.
     */
    void nextTick();

    /**
     * message is a string resource id, such as R.string.error_action, shown together with the
     * failure e.
     */
    void showError(int message, Throwable e);
}
