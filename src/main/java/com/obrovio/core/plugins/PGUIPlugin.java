/*
 * Handles JavaScript calls for native UI: a progress dialog, date, time and combined date-time
 * pickers, and screen orientation requests. execute matches the action name and hands the JSON
 * arguments to a private method, which parses them on Cordova's thread pool. Any dialog is then
 * built on the UI thread through getActivity().runOnUiThread. Picker requests store their starting
 * Calendar in mInputCalendar, and the listener fields later read it to fill whichever part of the
 * date or time the user did not pick. Results go back as a JSON date-time object through the
 * callbackContext field, which execute reassigns on every call.
 */
package com.obrovio.core.plugins;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.obrovio.core.managers.LanguageManager;
import com.obrovio.utils.serializer.JsonHelper;

import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PGUIPlugin extends BasePlugin {
    final String TAG = "PGUIPlugin";

    /**
     * Starting value of the most recently requested picker. It is written on a thread-pool thread
     * before the dialog is shown and read by the listeners on the UI thread, so a second request
     * replaces it for any dialog still open.
     */
    private Calendar mInputCalendar;

    /**
     * Answers OpenDatePicker by combining the picked day, month and year with the hour, minute and
     * second already held in mInputCalendar.
     */
    DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

            // A dialog that is no longer visible produces no reply, so in that case nothing is
            // sent back to the JavaScript callback.
            if (!view.isShown())
                return;

            final Calendar calendar = mInputCalendar;
            // DatePicker months count from zero, so a March choice arrives as 2 and is sent as 3.
            // This matches the one-based month that openDatePicker reads from its input.
            final PGUIDateTime dateTimeResponse = new PGUIDateTime(dayOfMonth,
                    monthOfYear + 1, year,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));

            try {
                JSONObject jsonObject = getJsonObject(dateTimeResponse);
                // callbackContext is the field set in execute, so the reply goes to whichever
                // plugin call execute recorded last.
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                // The failure text comes from LanguageManager under the key GetDateFail.
                callbackContext.error(LanguageManager.getText("GetDateFail"));
            }
        }
    };

    /**
     * Answers OpenTimePicker: the picked hour and minute keep the day, month and year of
     * mInputCalendar, and seconds are always sent as 0.
     */
    TimePickerDialog.OnTimeSetListener mOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {

            if (!view.isShown())
                return;

            final Calendar calendar = mInputCalendar;
            // Calendar.MONTH is also zero-based, so one is added to keep the reply one-based; for
            // example, index 11 becomes 12 for December.
            final PGUIDateTime dateTimeResponse = new PGUIDateTime(calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.YEAR),
                    hourOfDay,
                    minute,
                    0);

            try {
                JSONObject jsonObject = getJsonObject(dateTimeResponse);
                callbackContext.success(jsonObject);
            } catch (JSONException e) {
                callbackContext.error(LanguageManager.getText("GetTimeFail"));
            }
        }
    };

    /**
     * Answers OpenDateTimePicker in two steps. Once a date is picked, a time picker opens on
     * mInputCalendar's hour and minute, and the reply is sent only after that second dialog is
     * set.
     */
    DatePickerDialog.OnDateSetListener mOnDateTimeSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

            if (!view.isShown())
                return;
            // The inner listener captures year, monthOfYear and dayOfMonth from this call, so the
            // picked date is kept until the time is chosen.
            openTimePicker(mInputCalendar, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, final int hourOfDay, final int minute) {

                    if (!view.isShown())
                        return;

                    final PGUIDateTime dateTimeResponse = new PGUIDateTime(dayOfMonth,
                            monthOfYear + 1, year,
                            hourOfDay,
                            minute,

                            0);

                    try {
                        JSONObject jsonObject = getJsonObject(dateTimeResponse);
                        callbackContext.success(jsonObject);
                    } catch (JSONException e) {
                        callbackContext.error(LanguageManager.getText("GetDateTimeFail"));
                    }
                }
            });
        }
    };

    /**
     * Dispatches on the exact action name. Each branch only queues work and returns true at once,
     * while the actual success or error is reported later from the background or UI thread. An
     * unknown name returns false, which Cordova treats as an unrecognised action.
     */
    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch because the picker listeners have no other reference to the
        // caller.
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);
        try {
            if (action.equals("ShowProgressBar")) {
                showProgressBar(action, data, callbackContext);
                return true;
            } else if (action.equals("DismissProgressBar")) {
                dismissProgressBar(action, data, callbackContext);
                return true;

            } else if (action.equals("OpenDatePicker")) {
                openDatePicker(action, data, callbackContext);
                return true;
            } else if (action.equals("OpenTimePicker")) {
                openTimePicker(action, data, callbackContext);
                return true;
            } else if (action.equals("OpenDateTimePicker")) {
                openDatetimePicker(action, data, callbackContext);
                return true;
            } else if (action.equals("SetOrientation")) {
                setOrientation(action, data, callbackContext);
                return true;
            }
        } catch (Exception e) {
            // Only exceptions thrown while dispatching arrive here; failures inside the queued
            // runnables are reported by those runnables themselves.
            error(callbackContext, action, e);
        }
        return false;
    }

    private void showProgressBar(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // With one argument, it is the message and the title stays empty. With two or
                // more, the first is the title and the second the message, and any further
                // arguments are ignored.
                if (args.length() > 0) {
                    try {
                        String title = "";
                        String message;
                        if (args.length() == 1) {
                            message = args.optString(0);
                        } else {
                            title = args.optString(0);
                            message = args.optString(1);
                        }
                        showProgressDialog(title, message);
                        callbackContext.success();
                    } catch (Exception ex) {
                        error(callbackContext, action, ex);
                    }
                } else {
                    // An empty argument array gets the insufficient-parameters reply instead of a
                    // dialog.
                    sendInsuficientParams(callbackContext);
                }
            }
        });
    }

    private void dismissProgressBar(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissProgressDialog();
                    callbackContext.success();
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    /**
     * Reads an optional JSON date-time from the first argument; with none, the picker starts at
     * the current date and time.
     */
    private void openDatePicker(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Calendar calendar = Calendar.getInstance();
                    if (args.length() > 0) {
                        PGUIDateTime dateTimeInput;
                        String initialDateTime = args.getString(0);
                        dateTimeInput = JsonHelper.fromJson(initialDateTime, PGUIDateTime.class);
                        // Input months are one-based, hence month - 1, so input month 1 becomes
                        // Calendar.JANUARY (0). Calendar is lenient by default, so out-of-range
                        // values roll over into the next field rather than throw.
                        calendar.set(dateTimeInput.year, dateTimeInput.month - 1, dateTimeInput.day,
                                dateTimeInput.hour, dateTimeInput.minute, dateTimeInput.second);
                    }

                    // Must be stored before the dialog opens, because mOnDateSetListener reads the
                    // time fields from it.
                    mInputCalendar = calendar;
                    openDatePicker(calendar, mOnDateSetListener);
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    /**
     * Parses the input the same way as openDatePicker, except that the input seconds are discarded
     * and set to 0.
     */
    private void openTimePicker(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Calendar calendar = Calendar.getInstance();
                    if (args.length() > 0) {
                        PGUIDateTime dateTimeInput;
                        String initialDateTime = args.getString(0);
                        dateTimeInput = JsonHelper.fromJson(initialDateTime, PGUIDateTime.class);
                        calendar.set(dateTimeInput.year, dateTimeInput.month - 1, dateTimeInput.day,
                                dateTimeInput.hour, dateTimeInput.minute, 0);
                    }

                    mInputCalendar = calendar;
                    openTimePicker(calendar, mOnTimeSetListener);
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    /**
     * Uses the same seconds-free parsing, but opens the date dialog first with
     * mOnDateTimeSetListener, which chains to the time dialog.
     */
    private void openDatetimePicker(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Calendar calendar = Calendar.getInstance();
                    if (args.length() > 0) {
                        PGUIDateTime dateTimeInput;
                        String initialDateTime = args.getString(0);
                        dateTimeInput = JsonHelper.fromJson(initialDateTime, PGUIDateTime.class);
                        calendar.set(dateTimeInput.year, dateTimeInput.month - 1, dateTimeInput.day,
                                dateTimeInput.hour, dateTimeInput.minute, 0);
                    }

                    mInputCalendar = calendar;
                    openDatePicker(calendar, mOnDateTimeSetListener);
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    /**
     * Expects one argument: a JSON object whose orientation string is mapped by
     * OrientationRequest. A null parse result gets the insufficient-parameters reply, and a thrown
     * exception gets the error reply.
     */
    private void setOrientation(final String action, final JSONArray args, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (args.length() > 0) {
                        OrientationRequest orientationRequest;
                        String orientationStr = args.getString(0);
                        orientationRequest = JsonHelper.fromJson(orientationStr, OrientationRequest.class);
                        setOrientation(callbackContext, orientationRequest);
                    } else {
                        sendInsuficientParams(callbackContext);
                    }
                } catch (Exception ex) {
                    error(callbackContext, action, ex);
                }
            }
        });
    }

    /**
     * Dialogs must be created on the UI thread, so this overload only posts the work; the given
     * Calendar supplies the initial year, month and day.
     */
    private void openDatePicker(final Calendar calendar, final DatePickerDialog.OnDateSetListener mListener) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), mListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                mDatePicker.show();
            }
        });
    }

    private void openTimePicker(final Calendar calendar, final TimePickerDialog.OnTimeSetListener mListener) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The final true selects the 24-hour clock. The dialog offers only hour and
                // minute, which is why seconds end up as 0.
                TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), mListener,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true);
                mTimePicker.show();
            }
        });
    }

    /**
     * There are three outcomes. No request object gets the insufficient-parameters reply, an
     * unknown orientation string (mapped to -1) is answered with error code 100, and a valid value
     * is posted to the web view under the id "orientation" and acknowledged with success.
     */
    private void setOrientation(CallbackContext callbackContext, OrientationRequest data) {

        if (data == null) {
            sendInsuficientParams(callbackContext);
        } else if (data.getIntegerOrientation() == -1) {
            sendErrorResponse(callbackContext, UIError.InvalidOrentation.value, "Invalid orientation parameter");
        } else {
            // getIntegerOrientation is evaluated a second time here; it only reads the string, so
            // both calls return the same value.
            webView.postMessage("orientation", data.getIntegerOrientation());
            callbackContext.success();
        }
    }

    /**
     * Error codes specific to this plugin, passed as the numeric code to sendErrorResponse.
     */
    enum UIError {
        InvalidOrentation(100);

        private int value;

        private UIError(int value) {
            this.value = value;
        }
    }

    /**
     * A one-based date-time exchanged with JavaScript in both directions: parsed from picker input
     * and turned into the JSON reply. Month runs from 1 to 12, and hour is on the 24-hour clock,
     * as read from HOUR_OF_DAY.
     */
    class PGUIDateTime {
        int month;
        int year;
        int day;
        int hour;
        int minute;
        int second;

        /**
         * Parameters come in day, month, year order while the fields are declared month first, so
         * callers must pass the day first.
         */
        public PGUIDateTime(int day, int month, int year, int hour, int minute, int second) {
            this.month = month;
            this.year = year;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public int getHour() {
            return hour;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getMinute() {
            return minute;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }

        public int getSecond() {
            return second;
        }

        public void setSecond(int second) {
            this.second = second;
        }
    }

    /**
     * Wraps the orientation string received from JavaScript; the constants are the accepted names,
     * matched case-sensitively.
     */
    private class OrientationRequest {
        private String orientation;

        public OrientationRequest(String orientation) {
            this.orientation = orientation;
        }

        static final String ALL = "all";
        static final String PORTRAIT = "portrait";
        static final String PORTRAIT_UPSIDEDOWN = "portraitUpsideDown";
        static final String LANDSCAPE = "landscape";
        static final String LANDSCAPE_LEFT = "landscapeLeft";
        static final String LANDSCAPE_RIGHT = "landscapeRight";

        public String getOrientation() {
            return orientation;
        }

        public void setOrientation(String orientation) {
            this.orientation = orientation;
        }

        /**
         * Returns an ActivityInfo screen orientation constant, or -1 for null or any unknown name.
         * "all" maps to the user's preferred orientation and "landscape" to user-controlled
         * landscape. "landscapeRight" and "landscapeLeft" fix the normal and the reversed
         * landscape respectively.
         */
        public int getIntegerOrientation() {
            int intOrientation = -1;

            if (orientation != null) {
                if (orientation.equals(ALL)) {
                    intOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                } else if (orientation.equals(PORTRAIT)) {
                    intOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if (orientation.equals(PORTRAIT_UPSIDEDOWN)) {
                    intOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else if (orientation.equals(LANDSCAPE)) {
                    intOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                } else if (orientation.equals(LANDSCAPE_RIGHT)) {
                    intOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else if (orientation.equals(LANDSCAPE_LEFT)) {
                    intOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }

            }

            return intOrientation;
        }
    }
}
