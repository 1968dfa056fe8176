/*
 * The chained setters write resource ids into the arguments bundle, which survives recreation, and
 * onCreateDialog builds an AlertDialog from whatever keys are present. show tags the fragment with
 * the dialog id. onClick looks up the listener at click time and prefers the target fragment over
 * the plain field.
 */
package com.telroria.app.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A message with up to two buttons, built in a chain. The button pressed is reported to the
 * listener with the dialog's id. A fragment listener is kept as the target fragment, so that it
 * still gets the answer after its screen was recreated.
 */
public class SimpleDialogFragment extends DialogFragment
    implements DialogInterface.OnClickListener {
  private static final String ARG_ID = "id";
  private static final String ARG_MESSAGE = "message";
  private static final String ARG_NEGATIVE = "negative";
  private static final String ARG_POSITIVE = "positive";

  public interface OnDialogDoneListener {
    void onDialogDone(DialogInterface dialog, int id, int which);
  }

  /**
   * A plain field, so it is lost when the fragment is recreated; only listeners that are not
   * fragments are kept here.
   */
  private OnDialogDoneListener mListener;

  public static SimpleDialogFragment newInstance(int id) {
    SimpleDialogFragment fragment = new SimpleDialogFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_ID, id);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The setters take effect only if called before the dialog is created, because that is when
   * onCreateDialog reads the bundle.
   */
  public SimpleDialogFragment setMessage(int resId) {
    getArguments().putInt(ARG_MESSAGE, resId);
    return this;
  }

  public SimpleDialogFragment setNegativeButton(int resId) {
    getArguments().putInt(ARG_NEGATIVE, resId);
    return this;
  }

  public SimpleDialogFragment setPositiveButton(int resId) {
    getArguments().putInt(ARG_POSITIVE, resId);
    return this;
  }

  public SimpleDialogFragment setOnDialogDoneListener(OnDialogDoneListener listener) {
    if (listener instanceof Fragment) {
      setTargetFragment((Fragment) listener, 0);
    } else {
      mListener = listener;
    }
    return this;
  }

  public void show(FragmentManager manager) {
    // For example, id 3 gives the tag simple_dialog_3.
    show(manager, "simple_dialog_" + getArguments().getInt(ARG_ID));
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Each part is added only if its setter ran, so a dialog can hold a message alone or buttons
    // alone.
    if (args.containsKey(ARG_MESSAGE)) {
      builder.setMessage(args.getInt(ARG_MESSAGE));
    }
    if (args.containsKey(ARG_NEGATIVE)) {
      builder.setNegativeButton(args.getInt(ARG_NEGATIVE), this);
    }
    if (args.containsKey(ARG_POSITIVE)) {
      builder.setPositiveButton(args.getInt(ARG_POSITIVE), this);
    }
    return builder.create();
  }

  /**
   * which is the AlertDialog button constant, such as DialogInterface.BUTTON_POSITIVE; with no
   * listener the click is dropped.
   */
  public void onClick(DialogInterface dialog, int which) {
    OnDialogDoneListener listener =
        getTargetFragment() != null ? (OnDialogDoneListener) getTargetFragment() : mListener;
    if (listener != null) {
      listener.onDialogDone(dialog, getArguments().getInt(ARG_ID), which);
    }
  }
}
