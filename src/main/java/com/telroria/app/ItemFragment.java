/*
 * Shows one picture item with two tabbed, paged lists of responses to it: a social list and the
 * user's own list, each fetched from the network by the item's slug. Each list runs the same
 * cycle. A download method shows the loading view, the Volley callbacks hand the parsed page to
 * the list's adapter, and then either the list's endless-scroll listener advances a page counter
 * or the fragment swaps in a no-data or error panel. Pull-to-refresh and the retry buttons restart
 * a list at page 0. A long press records the pressed item and view id, which the copy-link action,
 * the delete dialog and the delete request read later; both lists, both counters and that pair are
 * kept across recreation through the saved state.
 */
package com.telroria.app;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telroria.app.datastructure.Pic;
import com.telroria.app.network.VolleyRequest;
import com.telroria.app.widget.EndlessListView;
import com.telroria.app.widget.SimpleDialogFragment;
import com.pive.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Receives the delete confirmation through onDialogDone, so the dialog shown from the context menu
 * reports its answer back to this fragment.
 */
public class ItemFragment extends BaseFragment implements SimpleDialogFragment.OnDialogDoneListener {
  private static final String ARG_PIC = "pic";
  /**
   * Bundle keys for the state that onCreateView restores; the argument key ARG_PIC is read in
   * onCreate instead.
   */
  private static final String EXTRA_SOCIAL_PIC_LIST = "social_pic_list";
  private static final String EXTRA_MY_PIC_LIST = "my_pic_list";
  private static final String EXTRA_SOCIAL_PAGE_NUMBER = "social_page_number";
  private static final String EXTRA_MY_PAGE_NUMBER = "my_page_number";
  private static final String EXTRA_LONG_PRESSED_PIC = "long_pressed_pic";
  private static final String EXTRA_CONTEXT_MENU_VIEW_ID = "context_menu_view_id";

  /**
   * The item whose responses are listed. It is shown in both list headers and both empty-list
   * headers, and its slug selects what both downloads fetch.
   */
  private Pic mPic;

  private EndlessListView mSocialListView;
  private ListItemAdapter mSocialListItemAdapter;
  /**
   * Null until the first page arrives, while an empty list means the server answered with nothing;
   * onCreateView uses this difference to choose between downloading, showing no data, or
   * restoring.
   */
  private List<Pic> mSocialPicList;
  /**
   * The next page to request, not the last one loaded: endLoading sets it to 1 after page 0 and
   * adds one after each later page.
   */
  private int mSocialPageNumber = 0;
  private EndlessListView mMyListView;
  private ListItemAdapter mMyListItemAdapter;
  private List<Pic> mMyPicList;
  private int mMyPageNumber = 0;
  private View mSocialNoDataView;
  private View mMyNoDataView;
  private PullToRefreshLayout mSocialPullToRefreshLayout;
  private PullToRefreshLayout mMyPullToRefreshLayout;
  private View mSocialHeaderView;
  private View mMyHeaderView;
  private View mSocialLoadingView;
  private View mMyLoadingView;
  /**
   * Item and view id of the last long press. They stay set after the menu closes because the
   * delete dialog answers later, possibly after recreation, which is why both are saved.
   */
  private Pic mLongPressedPic;
  private int mContextMenuViewId;

  /**
   * Passes the item as a parcelable argument so it survives fragment recreation; onCreate reads it
   * back.
   */
  public static ItemFragment newInstance(Pic pic) {
    ItemFragment fragment = new ItemFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_PIC, pic);
    fragment.setArguments(args);
    return fragment;
  }

  public ItemFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      mPic = getArguments().getParcelable(ARG_PIC);
    }
    // mPic is used at once, so the fragment expects the argument set by newInstance; an item with
    // no text content gets the fixed detail title instead.
    String content = mPic.getContent();
    if (TextUtils.isEmpty(content)) {
      getActivity().setTitle(R.string.detail);
    } else {
      getActivity().setTitle(content);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_item, container, false);

    mSocialListView = (EndlessListView) rootView.findViewById(R.id.social_list_view);
    mMyListView = (EndlessListView) rootView.findViewById(R.id.my_list_view);
    mSocialListView.setEmptyView(rootView.findViewById(R.id.social_empty));
    mMyListView.setEmptyView(rootView.findViewById(R.id.my_empty));

    // The header shows the item itself at list position 0, which is why the click handlers skip
    // position 0 and the context menu subtracts one to reach adapter items.
    if (mSocialListView.getHeaderViewsCount() == 0) {
      mSocialHeaderView = createHeaderView();
      mSocialListView.addHeaderView(mSocialHeaderView);
    }
    if (mMyListView.getHeaderViewsCount() == 0) {
      mMyHeaderView = createHeaderView();
      mMyListView.addHeaderView(mMyHeaderView);
    }

    // Open the detail of a clicked list item
    mSocialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position > 0) { // Exclude header view
          startActivity(ItemActivity.createIntent(getActivity(), (Pic) mSocialListView
              .getItemAtPosition(position)));
        }
      }
    });
    mMyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position > 0) { // Exclude header view
          startActivity(ItemActivity.createIntent(getActivity(), (Pic) mMyListView
              .getItemAtPosition(position)));
        }
      }
    });

    // The empty view holds its own copy of the item, so the item still shows when a list has no
    // responses, and long-pressing it opens the same context menu.
    View socialEmptyHeaderView = rootView.findViewById(R.id.social_empty_header);
    ItemViewHolder socialViewHolder =
        new ItemViewHolder(getFragmentManager(), socialEmptyHeaderView, true);
    socialViewHolder.init(mPic);

    View myEmptyHeaderView = rootView.findViewById(R.id.my_empty_header);
    ItemViewHolder myViewHolder = new ItemViewHolder(getFragmentManager(), myEmptyHeaderView, true);
    myViewHolder.init(mPic);

    mSocialNoDataView = rootView.findViewById(R.id.social_no_data_view);
    mMyNoDataView = rootView.findViewById(R.id.my_no_data_view);
    mSocialLoadingView = rootView.findViewById(R.id.social_loading_progress_bar);
    mMyLoadingView = rootView.findViewById(R.id.my_loading_progress_bar);

    // Lists, counters and the long-press pair are restored before the adapters are built, so the
    // adapters start with the saved items.
    if (savedInstanceState != null) {
      mSocialPicList = savedInstanceState.getParcelableArrayList(EXTRA_SOCIAL_PIC_LIST);
      mMyPicList = savedInstanceState.getParcelableArrayList(EXTRA_MY_PIC_LIST);
      mSocialPageNumber = savedInstanceState.getInt(EXTRA_SOCIAL_PAGE_NUMBER);
      mMyPageNumber = savedInstanceState.getInt(EXTRA_MY_PAGE_NUMBER);
      mLongPressedPic = savedInstanceState.getParcelable(EXTRA_LONG_PRESSED_PIC);
      mContextMenuViewId = savedInstanceState.getInt(EXTRA_CONTEXT_MENU_VIEW_ID);
    }

    // A null list is passed when nothing was saved; each download callback later replaces the list
    // field with what setPicList returns.
    mSocialListItemAdapter = new ListItemAdapter(getActivity(), getFragmentManager(),
        mSocialPicList, false);
    mMyListItemAdapter = new ListItemAdapter(getActivity(), getFragmentManager(), mMyPicList, false);

    mSocialListView.setAdapter(mSocialListItemAdapter);
    mMyListView.setAdapter(mMyListItemAdapter);
    mSocialListView.setOnEndlessListViewListener(mSocialOnEndlessListViewListener);
    mMyListView.setOnEndlessListViewListener(mMyOnEndlessListViewListener);
    registerForContextMenu(mSocialListView);
    registerForContextMenu(mMyListView);
    registerForContextMenu(socialEmptyHeaderView);
    registerForContextMenu(myEmptyHeaderView);

    // A null list means nothing has loaded yet, so page 0 is downloaded. An empty list means the
    // server returned nothing, so the no-data view is shown. Otherwise the footer is restored from
    // the saved page number with no download, and the counter, which names the next page, stays.
    if (mSocialPicList == null) {
      downloadSocialPicList(0);
    } else if (mSocialPicList.isEmpty()) {
      setSocialNoDataEmptyView();
    } else {
      mSocialListView.endLoading(EndlessListView.STATE_LOADED, mSocialPageNumber);
    }

    if (mMyPicList == null) {
      downloadMyPicList(0);
    } else if (mMyPicList.isEmpty()) {
      setMyNoDataEmptyView();
    } else {
      mMyListView.endLoading(EndlessListView.STATE_LOADED, mMyPageNumber);
    }

    Context context = getActivity();
    // setup must run before tabs are added when the TabHost comes from a layout rather than from a
    // TabActivity.
    TabHost tabHost = (TabHost) rootView.findViewById(R.id.TabHost_gradeChooser);
    tabHost.setup();

    TabHost.TabSpec socialTabSpec = tabHost.newTabSpec("Social Responses");
    View socialIndicatorView = Util.createIndicatorView(context, R.string.social_repives);
    socialTabSpec.setIndicator(socialIndicatorView);
    socialTabSpec.setContent(R.id.social_tab);
    tabHost.addTab(socialTabSpec);

    TabHost.TabSpec myTabSpec = tabHost.newTabSpec("My Responses");
    View myIndicatorView = Util.createIndicatorView(context, R.string.my_repives);
    myTabSpec.setIndicator(myIndicatorView);
    myTabSpec.setContent(R.id.my_tab);
    tabHost.addTab(myTabSpec);

    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

      @Override
      public void onTabChanged(String tabId) {
      }

    });

    // allChildrenArePullable lets a pull start from the list or its empty view; the listener
    // restarts that list at page 0.
    mSocialPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.social_ptr_layout);
    ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable()
        .listener(mSocialOnRefreshListener).setup(mSocialPullToRefreshLayout);
    mMyPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.my_ptr_layout);
    ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable()
        .listener(mMyOnRefreshListener).setup(mMyPullToRefreshLayout);

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Each list is stored as it stands; a null list stays null, so a fragment recreated before its
    // first answer downloads page 0 again.
    outState.putParcelableArrayList(EXTRA_SOCIAL_PIC_LIST, (ArrayList<Pic>) mSocialPicList);
    outState.putParcelableArrayList(EXTRA_MY_PIC_LIST, (ArrayList<Pic>) mMyPicList);
    outState.putInt(EXTRA_SOCIAL_PAGE_NUMBER, mSocialPageNumber);
    outState.putInt(EXTRA_MY_PAGE_NUMBER, mMyPageNumber);
    outState.putParcelable(EXTRA_LONG_PRESSED_PIC, mLongPressedPic);
    outState.putInt(EXTRA_CONTEXT_MENU_VIEW_ID, mContextMenuViewId);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Picks the item the menu is about from the pressed view. On a list, position 0 is the header
    // showing mPic and position n is adapter item n minus 1; on either empty header it is mPic.
    // For example, a long press at position 3 of the my list takes mMyListItemAdapter item 2.
    int id = v.getId();
    Pic pic;
    MenuInflater inflater = getActivity().getMenuInflater();

    switch (id) {
      case R.id.social_list_view:
      case R.id.my_list_view:
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        if (position == 0) { // header
          pic = mPic;
        } else {
          ListItemAdapter adapter =
              id == R.id.my_list_view ? mMyListItemAdapter : mSocialListItemAdapter;
          pic = adapter.getItem(position - 1);
        }
        break;
      case R.id.social_empty_header:
      case R.id.my_empty_header:
        pic = mPic;
        break;
      default:
        // Views other than the four registered in onCreateView have no menu here.
        throw new IllegalArgumentException("Context menu for this view is not defined");
    }
    // Items whose user id matches the session user get the owner menu, and all others get the
    // general one.
    if (pic.getUserId().equals(Session.getInstance().getUserId())) {
      inflater.inflate(R.menu.context_menu_owner, menu);
    } else {
      inflater.inflate(R.menu.context_menu, menu);
    }

    // Stored after the menu is built so that copy-link and delete act on this item, and so that
    // deletePic knows which view the press came from.
    mLongPressedPic = pic;
    mContextMenuViewId = id;
  }

  @SuppressWarnings("deprecation")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;
    int id = item.getItemId();
    switch (id) {
      case R.id.copy_link:
        // Before Honeycomb only the text clipboard exists; later versions take the share URL as a
        // plain-text ClipData.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
          ClipboardManager clipboard =
              (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
          clipboard.setText(mLongPressedPic.getShareUrl());
        } else {
          android.content.ClipboardManager clipboard =
              (android.content.ClipboardManager) getActivity().getSystemService(
                  Context.CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText("label", mLongPressedPic.getShareUrl());
          clipboard.setPrimaryClip(clip);
        }
        Util.toast(getActivity(), R.string.link_copied);
        break;
      case R.id.delete:
        // Dialog id 1 is matched in onDialogDone, and the delete runs only after the positive
        // button.
        SimpleDialogFragment.newInstance(1).setMessage(R.string.confirm_delete_pive)
            .setNegativeButton(R.string.cancel).setPositiveButton(R.string.delete)
            .setOnDialogDoneListener(this).show(getFragmentManager());
        break;
      default:
        result = super.onContextItemSelected(item);
    }

    return result;
  }

  @Override
  public void onDialogDone(DialogInterface dialog, int id, int which) {
    switch (id) {
      case 1:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // Uses the stored view id and item because the menu that set them has closed by now.
          deletePic(mContextMenuViewId, mLongPressedPic.getSlug());
        }
        break;
    }
  }

  /**
   * Download social pictures from network. This method will also update the list view adapter.
   * 
   * @param page
   */
  private void downloadSocialPicList(final int page) {
    showSocialLoading();

    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        // Stop the pull-to-refresh spinner first, whatever the answer holds.
        mSocialPullToRefreshLayout.setRefreshComplete();

        try {
          // A parse failure jumps to the catch before the adapter is touched, so the shown list
          // stays as it was.
          List<Pic> picList = Parser.parseItemSocialPicList(response);
          // The adapter receives the page with its number and returns its list, which becomes the
          // field that onSaveInstanceState stores.
          mSocialPicList = mSocialListItemAdapter.setPicList(picList, page);

          // An empty page 0 means the item has no responses and gets the no-data panel. An empty
          // later page only marks the footer as finished and leaves the counter unchanged.
          if (picList.isEmpty()) {
            if (page == 0) {
              setSocialNoDataEmptyView();
            } else {
              mSocialOnEndlessListViewListener
                  .endLoading(EndlessListView.STATE_NO_MORE_DATA, page);
            }
          } else {
            // Goes through the listener rather than the list so the page counter advances; for
            // example, a loaded page 0 sets mSocialPageNumber to 1.
            mSocialOnEndlessListViewListener.endLoading(EndlessListView.STATE_LOADED, page);
          }
        } catch (JSONException e) {
          // An answer without its list is shown as the same error as a failed request.
          if (page == 0) {
            setSocialNetworkErrorEmptyView();
          } else {
            mSocialOnEndlessListViewListener.endLoading(EndlessListView.STATE_NETWORK_ERROR, page);
          }
        }
      }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        mSocialPullToRefreshLayout.setRefreshComplete();

        // A first-page failure fills the list area with the error panel and its retry button,
        // while a later-page failure only marks the footer.
        if (page == 0) {
          setSocialNetworkErrorEmptyView();
        } else {
          mSocialOnEndlessListViewListener.endLoading(EndlessListView.STATE_NETWORK_ERROR, page);
        }
      }
    };
    // The request is keyed by the item's slug, and its answer or error reaches the two listeners
    // above.
    VolleyRequest.downloadItemSocialPicList(responseListener, errorListener, mPic.getSlug(), page);
  }

  /**
   * Download my pictures from network. This method will also update the list view adapter.
   */
  private void downloadMyPicList(final int page) {
    // Mirrors downloadSocialPicList for the user's own responses, with its own views, adapter,
    // counter and refresh layout.
    showMyLoading();

    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        mMyPullToRefreshLayout.setRefreshComplete();
        try {
          List<Pic> picList = Parser.parseItemMyPicList(response);
          mMyPicList = mMyListItemAdapter.setPicList(picList, page);

          if (picList.isEmpty()) {
            if (page == 0) {
              setMyNoDataEmptyView();
            } else {
              mMyOnEndlessListViewListener.endLoading(EndlessListView.STATE_NO_MORE_DATA, page);
            }
          } else {
            mMyOnEndlessListViewListener.endLoading(EndlessListView.STATE_LOADED, page);
          }
        } catch (JSONException e) {
          if (page == 0) {
            setMyNetworkErrorEmptyView();
          } else {
            mMyOnEndlessListViewListener.endLoading(EndlessListView.STATE_NETWORK_ERROR, page);
          }
        }
      }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        mMyPullToRefreshLayout.setRefreshComplete();
        if (page == 0) {
          setMyNetworkErrorEmptyView();
        } else {
          mMyOnEndlessListViewListener.endLoading(EndlessListView.STATE_NETWORK_ERROR, page);
        }
      }
    };
    VolleyRequest.downloadItemMyPicList(responseListener, errorListener, mPic.getSlug(), page);
  }

  /**
   * Shows the spinner and hides any earlier no-data or error panel, so a retry does not leave the
   * old message visible.
   */
  private void showSocialLoading() {
    mSocialLoadingView.setVisibility(View.VISIBLE);
    mSocialNoDataView.setVisibility(View.GONE);
  }

  private void showMyLoading() {
    mMyLoadingView.setVisibility(View.VISIBLE);
    mMyNoDataView.setVisibility(View.GONE);
  }

  /**
   * Uses the same panel as the network error view and differs only in its text; retry restarts the
   * list at page 0.
   */
  private void setSocialNoDataEmptyView() {
    mSocialLoadingView.setVisibility(View.GONE);
    mSocialNoDataView.setVisibility(View.VISIBLE);
    ((TextView) mSocialNoDataView.findViewById(R.id.social_no_data_text))
        .setText(R.string.item_social_no_data);
    View retryButton = mSocialNoDataView.findViewById(R.id.social_no_data_retry);
    retryButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        downloadSocialPicList(0);
      }
    });
  }

  /**
   * Same as setSocialNoDataEmptyView, for the user's own list.
   */
  private void setMyNoDataEmptyView() {
    mMyLoadingView.setVisibility(View.GONE);
    mMyNoDataView.setVisibility(View.VISIBLE);
    ((TextView) mMyNoDataView.findViewById(R.id.my_no_data_text))
        .setText(R.string.item_my_no_data);
    View retryButton = mMyNoDataView.findViewById(R.id.my_no_data_retry);
    retryButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        downloadMyPicList(0);
      }
    });
  }

  /**
   * Shown when page 0 fails or its answer cannot be parsed; the retry button reloads from page 0.
   */
  private void setSocialNetworkErrorEmptyView() {
    mSocialLoadingView.setVisibility(View.GONE);
    mSocialNoDataView.setVisibility(View.VISIBLE);
    ((TextView) mSocialNoDataView.findViewById(R.id.social_no_data_text))
        .setText(R.string.network_error);
    View retryButton = mSocialNoDataView.findViewById(R.id.social_no_data_retry);
    retryButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        downloadSocialPicList(0);
      }
    });
  }

  /**
   * Same as setSocialNetworkErrorEmptyView, for the user's own list.
   */
  private void setMyNetworkErrorEmptyView() {
    mMyLoadingView.setVisibility(View.GONE);
    mMyNoDataView.setVisibility(View.VISIBLE);
    ((TextView) mMyNoDataView.findViewById(R.id.my_no_data_text)).setText(R.string.network_error);
    View retryButton = mMyNoDataView.findViewById(R.id.my_no_data_retry);
    retryButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        downloadMyPicList(0);
      }
    });
  }

  /**
   * Inflated without a parent. The holder is kept in the view's tag so that deletePic can re-init
   * the header after the item is deleted.
   */
  private View createHeaderView() {
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_layout, null, false);
    ItemViewHolder viewHolder = new ItemViewHolder(getFragmentManager(), view, true);
    viewHolder.init(mPic);
    view.setTag(viewHolder);
    return view;
  }

  /**
   * Deletes the given slug on the server; the answer handler then decides what to update from the
   * view id the long press came from.
   */
  private void deletePic(final int contextMenuViewId, final String slug) {
    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        // Only a status of 200 in the response body counts as success, and any other status shows
        // the delete-failed toast.
        if (Parser.parseStatus(response) == 200) {
          // akward, but it works
          switch (contextMenuViewId) {
            case R.id.social_list_view:
            case R.id.my_list_view:
              if (mLongPressedPic.getSlug().equals(mPic.getSlug())) {
                // the list header was deleted: refresh both headers
                mPic.delete();
                ItemViewHolder socialViewHolder = (ItemViewHolder) mSocialHeaderView.getTag();
                socialViewHolder.init(mPic);
                ItemViewHolder myViewHolder = (ItemViewHolder) mMyHeaderView.getTag();
                myViewHolder.init(mPic);
              } else {
                // The same item can be listed in both tabs, so it is removed from both adapters.
                mSocialListItemAdapter.delete(slug, true);
                mMyListItemAdapter.delete(slug, true);
              }
              break;
            case R.id.social_empty_header:
            case R.id.my_empty_header:
              // A delete from an empty-list header removes the page's own item, so the activity
              // closes.
              getActivity().finish();
              break;
          }
        } else {
          Util.toast(getActivity(), R.string.delete_failed);
        }
      }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // A failed request leaves the lists and headers unchanged and only shows a toast.
        Util.toast(getActivity(), R.string.network_error);
      }
    };
    VolleyRequest.deletePic(responseListener, errorListener, slug);
  }

  /**
   * beginLoading asks for the page named by the counter, and endLoading updates the footer and
   * advances the counter on success only. For example, the counter is 1 after page 0 and 2 after
   * page 1, and a refresh that reloads page 0 sets it back to 1.
   */
  private EndlessListView.OnEndlessListViewListener mSocialOnEndlessListViewListener =
      new EndlessListView.OnEndlessListViewListener() {
        @Override
        public void beginLoading() {
          downloadSocialPicList(mSocialPageNumber);
        }

        @Override
        public void endLoading(int stateCode, int pageNumber) {
          mSocialListView.endLoading(stateCode, pageNumber);

          if (stateCode == EndlessListView.STATE_LOADED) {
            mSocialPageNumber = pageNumber == 0 ? 1 : mSocialPageNumber + 1;
          }
        }
      };

  /**
   * Same paging rules as the social listener, for the user's own list.
   */
  private EndlessListView.OnEndlessListViewListener mMyOnEndlessListViewListener =
      new EndlessListView.OnEndlessListViewListener() {
        @Override
        public void beginLoading() {
          downloadMyPicList(mMyPageNumber);
        }

        @Override
        public void endLoading(int stateCode, int pageNumber) {
          mMyListView.endLoading(stateCode, pageNumber);

          if (stateCode == EndlessListView.STATE_LOADED) {
            mMyPageNumber = pageNumber == 0 ? 1 : mMyPageNumber + 1;
          }
        }
      };

  /**
   * A pull reloads from page 0, and the download callbacks stop the spinner whether the request
   * succeeds or fails.
   */
  private OnRefreshListener mSocialOnRefreshListener = new OnRefreshListener() {
    @Override
    public void onRefreshStarted(View view) {
      downloadSocialPicList(0);
    }
  };

  private OnRefreshListener mMyOnRefreshListener = new OnRefreshListener() {
    @Override
    public void onRefreshStarted(View view) {
      downloadMyPicList(0);
    }
  };

}
