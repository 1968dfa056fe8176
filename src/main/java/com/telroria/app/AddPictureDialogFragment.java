/*
 * Lets the user caption a picture from the device and send it as a response to the pic given to
 * newInstance. The pic travels in the fragment arguments and is read back in onCreate. The chosen
 * image URI comes back through onActivityResult, which enables the upload button. upload resizes
 * the picture into a temporary file, reads its bytes and posts them with the caption and the pic's
 * slug through VolleyRequest. The temporary file is deleted on every outcome.
 */
package com.telroria.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telroria.app.datastructure.Pic;
import com.telroria.app.network.VolleyRequest;
import com.pive.app.R;

import java.io.FileNotFoundException;

import org.json.JSONObject;

/**
 * Takes a caption and a picture chosen on the device, and uploads the picture, resized, as a
 * response to a pic.
 */
public class AddPictureDialogFragment extends DialogFragment {
  private static final String ARG_PIC = "pic";
  private static final int REQUEST_PICTURE = 1;

  private Pic mPic;
  private Uri mPictureUri;
  private EditText mCaptionView;
  private View mUploadButton;

  /**
   * The pic is stored in the arguments bundle, which the fragment manager keeps across recreation;
   * onCreate reads it back from there under the same key.
   */
  public static AddPictureDialogFragment newInstance(Pic pic) {
    AddPictureDialogFragment fragment = new AddPictureDialogFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_PIC, pic);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPic = getArguments().getParcelable(ARG_PIC);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    getDialog().setTitle(R.string.respond);
    View view = inflater.inflate(R.layout.dialog_add_picture, container, false);
    mCaptionView = (EditText) view.findViewById(R.id.caption);
    view.findViewById(R.id.choose_picture).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Any app that can hand back an image may answer; its result arrives in onActivityResult
        // tagged with REQUEST_PICTURE.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
            REQUEST_PICTURE);
      }
    });
    // Sending waits for a chosen picture.
    mUploadButton = view.findViewById(R.id.upload);
    mUploadButton.setEnabled(mPictureUri != null);
    mUploadButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        upload();
      }
    });
    return view;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled pick or a result without data leaves the earlier choice and the button state as
    // they were.
    if (requestCode == REQUEST_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
      mPictureUri = data.getData();
      mUploadButton.setEnabled(mPictureUri != null);
    }
  }

  private void upload() {
    // The resized copy is a temporary picture; every path below passes it to deleteTempPic,
    // whether reading fails, the server answers or the network fails.
    final Uri resizedUri = Util.resizeUri(getActivity(), mPictureUri);
    byte[] image = null;
    try {
      if (resizedUri != null) {
        image = Util.readByteArrayFromInputStream(
            getActivity().getContentResolver().openInputStream(resizedUri));
      }
    } catch (FileNotFoundException e) {
    }
    // A failed resize (a null URI) and a file that cannot be opened both end here with image still
    // null, so the user sees upload_failed and nothing is sent.
    if (image == null) {
      Util.deleteTempPic(resizedUri);
      Util.toast(getActivity(), R.string.upload_failed);
      return;
    }

    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
      public void onResponse(JSONObject response) {
        Util.deleteTempPic(resizedUri);
        // Only status 200 closes the dialog; any other status, including a missing one read as 0,
        // keeps it open so the user can try again.
        if (Parser.parseStatus(response) == 200) {
          dismiss();
        } else {
          // The application context does not depend on the fragment still being attached when the
          // answer arrives.
          Util.toast(Telroria.getInstance(), R.string.upload_failed);
        }
      }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      public void onErrorResponse(VolleyError error) {
        Util.deleteTempPic(resizedUri);
        Util.toast(Telroria.getInstance(), R.string.network_error);
      }
    };
    // Passing the pic's slug as the parent makes the upload a response to that pic; the caption is
    // sent as typed, possibly empty.
    VolleyRequest.uploadPic(responseListener, errorListener, image,
        mCaptionView.getText().toString(), mPic.getSlug());
  }
}
