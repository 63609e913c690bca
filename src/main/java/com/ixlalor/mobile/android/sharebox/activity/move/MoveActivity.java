/*
 * Folder picker that lets the user choose a destination for the items passed in the intent, moves
 * them on the server and then updates the local model. Navigation keeps a stack, itemHistory,
 * whose last entry is always the folder on screen. loadFolders pushes a folder and fetches its
 * subfolders, back() pops, and loadParents seeds the stack on first start. Done runs moveItems,
 * which on success either finishes at once or first asks, through a dialog, whether to keep
 * favourites before moveAndFinish. The three running operations are cancelled before each restart
 * and again in onDestroy.
 */
package com.ixlalor.mobile.android.sharebox.activity.move;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.adapter.SimpleItemsAdapter;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class MoveActivity extends BaseShareboxActivity implements BasicDialogFragment.OnDialogResultCallback {


	/**
	 * BUNDLE_ keys are used for saved instance state and EXTRA_ keys for the launching intent and
	 * the favourite dialog's data.
	 */
	public static final String BUNDLE_DISABLED_ITEMS = "BUNDLE_DISABLED_ITEMS";
	public static final String BUNDLE_ITEM_HISTORY = "BUNDLE_ITEM_HISTORY";
	public static final String BUNDLE_OLD_PARENT_ITEM = "BUNDLE_OLD_PARENT_ITEM";
	public static final String BUNDLE_ITEMS_TO_MOVE = "BUNDLE_ITEMS_TO_MOVE";
	public static final String EXTRA_OLD_PARENT_ITEM = "EXTRA_OLD_PARENT_ITEM";
	public static final String EXTRA_ITEMS_TO_MOVE = "EXTRA_ITEMS_TO_MOVE";
	public static final String EXTRA_ASK_KEEP_FAVORITE_NEW_PARENT = "EXTRA_ASK_KEEP_FAVORITE_NEW_PARENT";
	public static final String BUNDLE_ITEMS = "BUNDLE_ITEMS";

	/**
	 * Tag of the keep-favourite dialog, matched again in onDialogResult.
	 */
	private static final String EXTRA_TAG_KEEP_FAVORITE = "EXTRA_TAG_KEEP_FAVORITE";

	private ModelBeanService beanService;
	private ModelDatabaseService databaseService;
	private OperationService operationService;

	private Operation getFoldersOperation;
	private Operation moveItemsOperation;
	private Operation getParentsOperation;

	private SimpleItemsAdapter itemsAdapter;
	private Item oldParentItem;
	/**
	 * Navigation stack: the last entry is the folder on screen and the earlier entries are the
	 * folders above it on the way there.
	 */
	private ArrayList<Item> itemHistory = new ArrayList<Item>();
	private ArrayList<Item> itemsToMove;

	private TextView textViewCurrent;
	private TextView textViewInfos;
	private TextView textViewMsg;
	private LinearLayout linearLayoutEmpty;
	private ListView listViewItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bindServices();
		// Extras are read first and saved state afterwards, so after a recreation the saved values
		// replace the intent's.
		injectExtras();
		restoreSavedInstanceState(savedInstanceState);

		if (!UIUtils.isPhoneDevice(this)) {
			UIUtils.resizePopupWindow(getWindow(), getApplicationContext());
		}

		setContentView(R.layout.activity_move);

		bindViews();
		bindListeners();

		// With nothing to move the activity returns RESULT_CANCELED without setting up the action
		// bar or the list.
		if (itemsToMove == null || itemsToMove.isEmpty()) {
			setResult( RESULT_CANCELED );
			finish();
		} else {
			setCustomActionBar();
			initializeListViewItems();
		}
	}

	private void bindListeners() {
		AdapterView<?> listViewItems = (AdapterView<?>) findViewById(R.id.listViewItems);
		listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a folder opens it, which pushes it onto the history.
				Item item = (Item) parent.getAdapter().getItem(position);
				listViewItems(item);
			}
		});
	}

	private void bindViews() {
		textViewInfos = (TextView) findView(R.id.textViewInfos);
		textViewMsg = (TextView) findView(R.id.textViewMsg);
		textViewCurrent = (TextView) findView(R.id.current_dir);
		linearLayoutEmpty = (LinearLayout) findView(R.id.linearLayoutEmpty);
		listViewItems = (ListView) findView(R.id.listViewItems);
	}

	private void bindServices() {
		beanService = getShareBoxApplication().getModelBeanService();
		databaseService = getShareBoxApplication().getModelDatabaseService();
		operationService = getShareBoxApplication().getOperationService();
	}

	private void injectExtras() {
		Bundle extras = getIntent().getExtras();

		// Without extras both fields stay null, and onCreate then finishes the activity.
		if (extras == null) {
			return;
		}

		oldParentItem = extras.getParcelable(EXTRA_OLD_PARENT_ITEM);
		itemsToMove = extras.getParcelableArrayList(EXTRA_ITEMS_TO_MOVE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(BUNDLE_OLD_PARENT_ITEM, oldParentItem);
		outState.putParcelableArrayList(BUNDLE_ITEM_HISTORY, itemHistory);
		outState.putParcelableArrayList(BUNDLE_ITEMS_TO_MOVE, itemsToMove);
		// Keeps the listed folders and the disabled set, so the recreated adapter starts with the
		// same contents.
		outState.putParcelableArrayList(BUNDLE_ITEMS, itemsAdapter.getItems());
		outState.putParcelableArrayList(BUNDLE_DISABLED_ITEMS, itemsAdapter.getDisabledItems());
	}

	private void restoreSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}

		oldParentItem = savedInstanceState.getParcelable(BUNDLE_OLD_PARENT_ITEM);
		itemHistory = savedInstanceState.getParcelableArrayList(BUNDLE_ITEM_HISTORY);
		itemsToMove = savedInstanceState.getParcelableArrayList(BUNDLE_ITEMS_TO_MOVE);

		// The adapter is created here, during restore, so initializeListViewItems skips creating
		// it and does not disable itemsToMove again; the disabled items come from the bundle
		// instead.
		if ( itemsAdapter == null ) {
			itemsAdapter = new SimpleItemsAdapter(this);
		}

		itemsAdapter.setItems(savedInstanceState.<Item> getParcelableArrayList(BUNDLE_ITEMS));
		itemsAdapter.setDisabledItems(savedInstanceState.<Item> getParcelableArrayList(BUNDLE_DISABLED_ITEMS));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels whichever of the three operations is still pending when the activity goes away.
		operationService.cancelOperation(moveItemsOperation);
		operationService.cancelOperation(getFoldersOperation);
		operationService.cancelOperation(getParentsOperation);
	}

	private void initializeListViewItems() {
		if (itemsAdapter == null) {
			itemsAdapter = new SimpleItemsAdapter(this);
			itemsAdapter.disableItems(itemsToMove);
		}

		listViewItems.setAdapter(itemsAdapter);

		// An empty history means a first start, so the stack is built from the server. After a
		// restore the last entry is popped because loadFolders pushes it again; without the pop it
		// would appear twice.
		if (itemHistory.isEmpty()) {
			loadParents();
		} else {
			Item parent = itemHistory.remove(itemHistory.size() - 1);
			loadFolders(parent);
		}
	}

	private void setCustomActionBar() {
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.view_ab_move_discard, null);

		View buttonV = customView.findViewById(R.id.actionbar_done);
		buttonV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Done does nothing while the current folder is already the items' parent.
				if (isMoveAllowed()) moveItems();
			}
		});

		buttonV = customView.findViewById(R.id.actionbar_discard);
		buttonV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Only the custom Done/Discard view is shown, with the home icon and the title hidden.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

		actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onBackPressed() {
		if ( back() ) {
			return;
		}

		super.onBackPressed();
	}

	private boolean back() {
		// Needs the current folder plus one above it. Example: [root, A, B] loses B and then A,
		// and loadFolders(A) pushes A again, leaving [root, A]. With fewer than two entries, Back
		// falls through to the default behaviour and closes the activity.
		if ( itemHistory.size() < 2 ) {
			return false;
		}

		itemHistory.remove(itemHistory.size() - 1);
		Item parent = itemHistory.remove(itemHistory.size() - 1);
		loadFolders(parent);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets the first chance to handle the item.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case android.R.id.home:
			onMenuHome();
			return true;
		}

		return false;
	}

	void onMenuHome() {
		finish();
	}

	protected void listViewItems(Item item) {
		loadFolders(item);
	}

	private void loadParents() {
		operationService.cancelOperation(getParentsOperation);

		PopupUtils.waiting(this);

		// Requires oldParentItem, which only comes from the extras or the saved state.
		int itemId = oldParentItem.id.intValue();
		getParentsOperation = operationService.getParents(itemId, new BaseOperationResultListener<List<Item>>() {
			@Override
			public void operationFinished(Operation operation, List<Item> items) {
				super.operationFinished(operation, items);

				// The stack becomes root followed by the returned items. The last entry is dropped
				// and the one before it is opened. Example: items [A, B] give [root, A, B]; B is
				// dropped and loadFolders(A) leaves [root, A]. Example: with no items, only root
				// remains, so it is reused and opened.
				itemHistory.add(beanService.getRootItem());
				itemHistory.addAll(items);
				Item currentFolder = itemHistory.remove(itemHistory.size() - 1);

				Item parent;
				if (!itemHistory.isEmpty()) {
					parent = itemHistory.remove(itemHistory.size() - 1);
				} else {
					parent = currentFolder;
				}

				loadFolders(parent);
			}

			@Override
			public void operationFailedDetailed(Operation operation, OperationException e, ErrorCodeUtils.ErrorCode errorCode) {
				super.operationFailedDetailed(operation, e, errorCode);

				// Parents couldn't be loaded: fall back to the root folder
				loadFolders(beanService.getRootItem());
			}

			@Override
			public void operationTerminated(Operation operation) {
				super.operationTerminated(operation);
				// The waiting popup is hidden here rather than in the finished or failed
				// callbacks.
				PopupUtils.hideWaiting(MoveActivity.this);
			}
		});
	}

	private void moveItems() {
		operationService.cancelOperation(moveItemsOperation);

		PopupUtils.waiting(this, R.string.MOVING);

		// The destination is the folder on top of the history.
		final Integer parentId = getCurrentParentItem().id;
		// This is read from the local database before the request, or else taken as the server
		// listed it, and used later for the favourite check and the local model update.
		final Item localParentItem = databaseService.getItemById(parentId);
		// Falls back to the item as the server listed it when the local database has no copy.
		final Item newParentItem = localParentItem != null ? localParentItem : getCurrentParentItem();

		moveItemsOperation = operationService.moveItemsV2(itemsToMove, parentId.intValue(),
				new BaseOperationResultListener<List<Item>>() {
					@Override
					public void operationFinished(Operation operation, List<Item> result) {
						super.operationFinished(operation, result);

						PopupUtils.hideWaiting(MoveActivity.this);
						PopupUtils.showToast(MoveActivity.this, R.string.MOVE_SUCCESS);

						// If the old parent has a sync state and the new one lacks it, the user is
						// asked whether to keep favourites. The new parent travels in the dialog's
						// intent so onDialogResult can read it back. The dialog cannot be
						// dismissed without an answer.
						if ( oldParentItem.hasSyncState() && !newParentItem.hasSyncState() ) {
							Intent intentData = new Intent();
							intentData.putExtra(MoveActivity.EXTRA_ASK_KEEP_FAVORITE_NEW_PARENT, newParentItem);

							BasicDialogFragment dialog = BasicDialogFragment.ask(R.string.WARNING, getString(R.string.KEEP_FAVORITE), intentData);
							dialog.setCancelable(false);
							dialog.show(getSupportFragmentManager(), EXTRA_TAG_KEEP_FAVORITE);
						} else {
							moveAndFinish(true, newParentItem);
						}
					}

					@Override
					public void operationFailedDetailed(Operation operation, OperationException exception,
							ErrorCodeUtils.ErrorCode errorCode) {
						super.operationFailedDetailed(operation, exception, errorCode);
						PopupUtils.hideWaiting(MoveActivity.this);

						// The activity stays open after a failure, so the user can pick a folder
						// again.
						if (errorCode == ErrorCodeUtils.ErrorCode.ITEM_NOT_EXISTS) {
							PopupUtils.showToast(MoveActivity.this, R.string.MOVE_FAILED_ITEM_NOT_EXISTS);
						} else {
							PopupUtils.showToast(MoveActivity.this, R.string.MOVE_FAILED);
						}
					}
				});
	}

	@Override
	public void onDialogResult(String tag, int resultCode, Intent data) {
		// Only the keep-favourite dialog is handled. RESULT_OK keeps the favourites, and any other
		// result moves the items without them.
		if( tag.equals(EXTRA_TAG_KEEP_FAVORITE) ) {
			Item newParentItem = data.getParcelableExtra(EXTRA_ASK_KEEP_FAVORITE_NEW_PARENT);
			boolean markFavorites = (resultCode == RESULT_OK);
			moveAndFinish(markFavorites, newParentItem);
		}
	}

	private void moveAndFinish(boolean markFavorites, Item newParentItem) {
		// The local model changes only after the server move has succeeded, and then RESULT_OK is
		// returned to the caller.
		beanService.moveItems(itemsToMove, oldParentItem, newParentItem, markFavorites);
		setResult( RESULT_OK );
		finish();
	}

	private void loadFolders(Item parent) {
		// The folder is pushed first because both text updates read the top of the history.
		itemHistory.add(parent);
		updateCurrentDir();
		updateTextViewInfos();

		// Any earlier listing is cancelled and the adapter cleared, so results for the previous
		// folder cannot land in this one.
		operationService.cancelOperation(getFoldersOperation);
		itemsAdapter.clear();

		showLoadingView();

		getFoldersOperation = operationService.getFolders(parent.id.intValue(),
				new BaseOperationResultListener<List<Item>>() {
					@Override
					public void operationFinished(Operation operation, List<Item> results) {
						// Results are sorted by name before they reach the adapter.
						ItemUtils.sortByName(results);
						itemsAdapter.populate(results);
						super.operationFinished(operation, results);
					}

					@Override
					public void operationTerminated(Operation operation) {
						super.operationTerminated(operation);
						// Runs after success and failure alike; after a failure the adapter is
						// still empty from clear(), so the empty or offline message appears.
						updateEmptyView();
					}
				});
	}

	private Item getCurrentParentItem() {
		// Throws on an empty history; every caller runs after loadFolders has pushed a folder.
		return itemHistory.get(itemHistory.size() - 1);
	}

	private void updateCurrentDir() {
		Item currentParent = getCurrentParentItem();
		textViewCurrent.setText(currentParent.name);
	}

	private void updateTextViewInfos() {
		Item currentParent = getCurrentParentItem();
		if (isMoveAllowed()) {
			textViewInfos.setText(getString(R.string.MOVE_TO_X, currentParent.name));
		} else {
			textViewInfos.setText(R.string.MOVE_FORBIDDEN);
		}
	}

	/**
	 * @return <code>true</code> unless the current folder is already the parent of the items to move
	 */
	private boolean isMoveAllowed() {
		Item currentParent = getCurrentParentItem();
		// Only the first item's parentId is compared. Example: with a current folder id of 5 and a
		// first-item parentId of 5 this returns false, so Done is ignored and the forbidden
		// message is shown.
		return !currentParent.id.equals(itemsToMove.get(0).parentId);
	}

	/**
	 * While loading, the message panel replaces both the list and the info line.
	 */
	private void showLoadingView() {
		textViewMsg.setText(R.string.LOADING);
		linearLayoutEmpty.setVisibility(View.VISIBLE);
		textViewInfos.setVisibility(View.GONE);
		listViewItems.setVisibility(View.GONE);
	}

	private void updateEmptyView() {
		Item currentParent = getCurrentParentItem();
		if (itemsAdapter.isEmpty()) {
			// When the list is empty, the offline message takes precedence; online, the panel
			// shows the move target or the forbidden message instead of the info line.
			if (isOnline()) {
				if (isMoveAllowed()) {
					textViewMsg.setText(getString(R.string.MOVE_TO_X, currentParent.name));
				} else {
					textViewMsg.setText(getString(R.string.MOVE_FORBIDDEN));
				}
			} else {
				textViewMsg.setText(R.string.NO_CONNECTION);
			}

			linearLayoutEmpty.setVisibility(View.VISIBLE);
			textViewInfos.setVisibility(View.GONE);
			listViewItems.setVisibility(View.GONE);
		} else {
			// With folders listed, the list and the info line are shown and the message panel is
			// hidden.
			linearLayoutEmpty.setVisibility(View.GONE);
			textViewInfos.setVisibility(View.VISIBLE);
			listViewItems.setVisibility(View.VISIBLE);
		}
	}
}
