/*
 * Binds each ProjectorStatus to a list row, using one of two row layouts depending on whether the
 * status is in VueMagic mode. A row counts as connected when it matches the ServiceController's
 * connected projector, by name for normal rows and by IP address for VueMagic rows; connected rows
 * get the highlight color and a disconnect button. m_selectPosition marks at most one expanded
 * row, which shows the extra action buttons. Taps change it and refresh the list, which calls
 * getView again. Button handlers forward to the PJSearchFeature of the hosting WMLiveActivity,
 * which the context must be.
 */
package com.zennolor.avc.pj.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;

public class ProjectorSearchAdapter extends ArrayAdapter<ProjectorStatus> {
	/**
	 * Used for resources, string lookups and starting activities, and cast to WMLiveActivity for
	 * the list's callbacks.
	 */
	private Context m_context;
	/**
	 * Position of the expanded row, or -1 for none; clear resets it to -1 because positions no
	 * longer match once the items are removed.
	 */
	private int m_selectPosition;
	private LayoutInflater inflater;

	public ProjectorSearchAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.m_context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_selectPosition = -1;
	}

	/**
	 * Reuses convertView only when its root id matches the layout this item needs, since the list
	 * recycles rows of both layouts. The normal layout then shows either the expanded bottom panel
	 * for the selected row or the compact upper panel for every other row.
	 */
	@Override
	public View getView(final int fiPosition, View convertView, ViewGroup parent) {

		// The item is read once here and captured by the listeners below, so later taps act on the
		// status bound at this time.
		final ProjectorStatus item = getItem(fiPosition);

		// The cast throws ClassCastException unless the adapter was built with a WMLiveActivity
		// context.
		final WMLiveActivity mActivity = (WMLiveActivity) m_context;
		View view = null;

		if (item.getVueMagicMode() == true) {

			if (convertView == null) {
				view = inflater.inflate(R.layout.searchrow_vuemagic, null);
			} else {
				if (R.id.vuemagic_search_layout == convertView.getId()) {
					view = (View) convertView;
				} else {
					// convertViewのサービスモードと表示させたいモードが異なるため再作成
					view = inflater.inflate(R.layout.searchrow_vuemagic, null);
				}
			}

			setVueMagicLayout(view, item, fiPosition);
		} else {
			if (convertView == null) {
				view = inflater.inflate(R.layout.searchrow, null);
			} else {
				if (R.id.searchrow_layout == convertView.getId()) {
					view = (View) convertView;
				} else {
					// convertViewのサービスモードと表示させたいモードが異なるため再作成
					view = inflater.inflate(R.layout.searchrow, null);
				}
			}

			if (item != null) {
				boolean fbConnect = false;
				ProjectorStatus clPjStatus = ServiceController.getInstance()
						.getConnectedProjector();
				if (item != null && clPjStatus != null) {
					// Normal rows match the connected projector by name, whereas setVueMagicLayout
					// matches by IP address.
					if (item.getPjName().equals(clPjStatus.getPjName()) == true) {
						fbConnect = true;
					}
				}
				final View rlItemViewUpper = view
						.findViewById(R.id.item_upper);
				final View rlItemViewBottom = view
						.findViewById(R.id.item_bottom);

				// Selected row: hide the compact upper panel and show the bottom panel with the
				// action buttons.
				if ((m_selectPosition != -1) && (m_selectPosition == fiPosition)) {
					int mOrientation = mActivity.m_orientation;

					TextView tvName = (TextView) view
							.findViewById(R.id.text_Name2);

					ImageButton btNameConnect = (ImageButton) view
							.findViewById(R.id.connect_button);
					ImageButton btNameConnectCheck = (ImageButton) view
							.findViewById(R.id.connect_check_button);
					ImageButton btLandscapeNameConnectCheck = (ImageButton) view
							.findViewById(R.id.connect_check_button_landscape);

					ImageButton btWebSetting = (ImageButton) view
							.findViewById(R.id.web_setting_button);
					ImageButton btSignageSetting = (ImageButton) view
							.findViewById(R.id.signage_setting_button);
					ImageButton btLandscapeSignageSetting = (ImageButton) view
							.findViewById(R.id.signage_setting_button_landscape);

					ImageButton btBrowserRemocon = (ImageButton) view
							.findViewById(R.id.browser_remocon_button);

					ImageButton btBrowserModarator = (ImageButton) view
							.findViewById(R.id.browser_moderator_button);
					ImageButton btLandscapeBrowserModarator = (ImageButton) view
							.findViewById(R.id.moderator_button_landscape);

					View layoutLandscapeConnectCheck = view
							.findViewById(R.id.connect_check_button_landscape_layout);
					View layoutLandscapeSignageSetting = view
							.findViewById(R.id.signage_setting_button_landscape_layout);
					View layoutLandscapeBrowserModarator = view
							.findViewById(R.id.browser_moderator_button_landscape_layout);

					View layoutBrowserRemocon = view
							.findViewById(R.id.browser_remocon_button_layout);
					View viewBrowserRemocon = view
							.findViewById(R.id.browser_remocon_spacer);

					boolean fbSignage = item.getSignageSetting();
					boolean fbConference = item.getConferenceMode();

					// The panel swap is skipped when either panel is missing from the inflated
					// view.
					if ((rlItemViewUpper != null) && (rlItemViewBottom != null)) {
						rlItemViewUpper.setVisibility(View.GONE);
						rlItemViewBottom.setVisibility(View.VISIBLE);
					}

					// set Landscape View
					if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						// In landscape the portrait buttons are hidden, and when a feature is on,
						// the local button variables are pointed at the landscape buttons so the
						// listeners set below attach to the buttons actually shown.
						btNameConnectCheck.setVisibility(View.GONE);
						btSignageSetting.setVisibility(View.GONE);
						btBrowserModarator.setVisibility(View.GONE);

						if (true == fbSignage) {
							btNameConnectCheck = btLandscapeNameConnectCheck;
							btSignageSetting = btLandscapeSignageSetting;

							layoutLandscapeConnectCheck
									.setVisibility(View.VISIBLE);
							layoutLandscapeSignageSetting
									.setVisibility(View.VISIBLE);
						} else {
							// Without signage, the landscape connect-check and signage layouts are
							// hidden, and btNameConnectCheck and btSignageSetting still refer to
							// the hidden portrait buttons.
							layoutLandscapeConnectCheck
									.setVisibility(View.GONE);
							layoutLandscapeSignageSetting
									.setVisibility(View.GONE);
							layoutLandscapeBrowserModarator
									.setVisibility(View.GONE);
						}

						if (true == fbConference) {
							btBrowserModarator = btLandscapeBrowserModarator;
							layoutLandscapeBrowserModarator
									.setVisibility(View.VISIBLE);
							btBrowserModarator.setVisibility(View.VISIBLE);
						} else {
							layoutLandscapeBrowserModarator
									.setVisibility(View.GONE);
							btBrowserModarator.setVisibility(View.GONE);
						}
					}
					// set Portrait View
					else {
						if (true == fbSignage) {
							btNameConnectCheck.setVisibility(View.VISIBLE);
							btSignageSetting.setVisibility(View.VISIBLE);
						} else {
							btNameConnectCheck.setVisibility(View.GONE);
							btSignageSetting.setVisibility(View.GONE);
						}
						if (true == fbConference) {
							btBrowserModarator.setVisibility(View.VISIBLE);
						} else {
							btBrowserModarator.setVisibility(View.GONE);
						}

						// All three landscape layouts are hidden in portrait, so none stays
						// visible from an earlier binding of a recycled row.
						layoutLandscapeConnectCheck.setVisibility(View.GONE);
						layoutLandscapeSignageSetting.setVisibility(View.GONE);
						layoutLandscapeBrowserModarator
								.setVisibility(View.GONE);
					}

					// The remote-control button layout shows when either browser remocon or
					// conference mode is set; otherwise the spacer view is shown in its place.
					if (true == item.getBrowserRemocon()) {
						layoutBrowserRemocon.setVisibility(View.VISIBLE);
						viewBrowserRemocon.setVisibility(View.GONE);
					} else {
						if (true == fbConference) {
							layoutBrowserRemocon.setVisibility(View.VISIBLE);
							viewBrowserRemocon.setVisibility(View.GONE);
						} else {
							layoutBrowserRemocon.setVisibility(View.GONE);
							viewBrowserRemocon.setVisibility(View.VISIBLE);
						}
					}

					if (tvName != null) {
						tvName.setText(item.getPjName().trim());
						if (fbConnect == true) {
							tvName.setTextColor(m_context.getResources()
									.getColor(R.color.pj_select));
						} else {
							tvName.setTextColor(Color.WHITE);
						}
					}

					if (btNameConnect != null) {
						// A connected row gets no connect listener; setting null also drops any
						// listener left on a recycled view.
						if (fbConnect == true) {
							btNameConnect.setOnClickListener(null);
						} else {
							btNameConnect
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if ((mActivity != null)
													&& (mActivity
															.getPJSearchFeature() != null)) {
												mActivity
														.getPJSearchFeature()
														.PreLiveStart(item);
											}
										}
									});
						}
					}
					// Each action button passes its own code (4, 6, 8, 10 or 12) to
					// ConnectProjector together with this row's item.
					if (btNameConnectCheck != null) {
						btNameConnectCheck.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
							if ((mActivity != null)
									&& (mActivity.getPJSearchFeature() != null)) {
								mActivity
										.getPJSearchFeature()
										.ConnectProjector(item, 4);
							}
							}
						});
					}
					if (btWebSetting != null) {
						btWebSetting.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if ((mActivity != null)
										&& (mActivity.getPJSearchFeature() != null)) {
									mActivity
											.getPJSearchFeature()
											.ConnectProjector(item, 6);
								}
							}
						});
					}
					if (btSignageSetting != null) {
						btSignageSetting.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if ((mActivity != null)
										&& (mActivity.getPJSearchFeature() != null)) {
									mActivity
											.getPJSearchFeature()
											.ConnectProjector(item, 8);
								}
							}
						});
					}

					if (btBrowserRemocon != null) {
						btBrowserRemocon
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if ((mActivity != null)
												&& (mActivity
														.getPJSearchFeature() != null)) {
											mActivity
													.getPJSearchFeature()
													.ConnectProjector(item, 10);
										}
									}
								});
					}

					if (btBrowserModarator != null) {
						btBrowserModarator
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if ((mActivity != null)
												&& (mActivity
														.getPJSearchFeature() != null)) {
											mActivity
													.getPJSearchFeature()
													.ConnectProjector(item, 12);
										}
									}
								});
					}
				} else {
					// fbConnect is reassigned above, so the anonymous listener needs this final
					// copy to capture it.
					final boolean fbConnect2 = fbConnect;
					TextView tvName = (TextView) view
							.findViewById(R.id.text_Name1);

					ImageButton btDisconnect = (ImageButton) view
							.findViewById(R.id.disconnectButton);

					if ((rlItemViewUpper != null) && (rlItemViewBottom != null)) {
						rlItemViewUpper.setVisibility(View.VISIBLE);
						rlItemViewBottom.setVisibility(View.GONE);
					}

					if (tvName != null) {
						// Tapping the connected projector's name selects this row and refreshes
						// with false; tapping any other name refreshes with true and then calls
						// PreLiveStart for that item.
						tvName.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.d("DEBUG_TEST", new DebugInfo() + "start");
								if ((mActivity != null)
										&& (mActivity.getPJSearchFeature() != null)) {
									Log.d("DEBUG_TEST", new DebugInfo() + "one step");
									if (true == fbConnect2) {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
										// 接続しているプロジェクタを選択したとき
										ProjectorSearchAdapter.this
												.setSelectPosition(fiPosition);
										mActivity.getPJSearchFeature().updateProjectorList(false);
									} else {
										Log.d("DEBUG_TEST", new DebugInfo() + "one step");
										// 非接続プロジェクタを選択したとき
										Gson gson = new Gson();
										Log.d("DEBUG_TEST", new DebugInfo() + "show item:"+gson.toJson(item));
										mActivity.getPJSearchFeature().updateProjectorList(true);
										mActivity.getPJSearchFeature().PreLiveStart(item);
									}
								}
								Log.d("DEBUG_TEST", new DebugInfo() + "end");
							}
						});

						tvName.setText(item.getPjName().trim());
						if (fbConnect == true) {
							tvName.setTextColor(m_context.getResources()
									.getColor(R.color.pj_select));
						} else {
							tvName.setTextColor(Color.WHITE);
						}
					}

					// The disconnect button is offered only on the connected row; INVISIBLE rather
					// than GONE keeps its space in the row.
					if (btDisconnect != null) {
						if (fbConnect == true) {
							btDisconnect.setVisibility(View.VISIBLE);
							btDisconnect
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if ((mActivity != null)
													&& (mActivity
															.getPJSearchFeature() != null)) {
												mActivity.getPJSearchFeature()
														.DisconnectProjector();
											}
										}
									});
						} else {
							btDisconnect.setVisibility(View.INVISIBLE);
							btDisconnect.setOnClickListener(null);
						}
					}
				}

			}
		}

		return view;

	}

	/**
	 * Binds a VueMagic row: name and IP text, a disconnect button, a right-hand menu area whose
	 * touch selects the row, and a submenu with show, web setting and remote-control buttons that
	 * appears only for the selected row.
	 */
	private void setVueMagicLayout(View clView,
			final ProjectorStatus clPjStatus, final int fiPosition) {
		final WMLiveActivity mActivity = (WMLiveActivity) m_context;
		int mOrientation = mActivity.m_orientation;

		LinearLayout llVueMagicMain = (LinearLayout) clView
				.findViewById(R.id.vuemagic_layout);

		TextView tvVueMagicName = (TextView) clView
				.findViewById(R.id.vuemagic_name);
		TextView tvVueMagicIpaddr = (TextView) clView
				.findViewById(R.id.vuemagic_ip_addr);

		final ImageButton btMagicDisconnect = (ImageButton) clView
				.findViewById(R.id.disconnectButton);
		ImageButton btMagicShow = (ImageButton) clView
				.findViewById(R.id.connect_button);
		final ImageButton btWebSetting = (ImageButton) clView
				.findViewById(R.id.web_setting_button);
		final ImageButton btRemocon = (ImageButton) clView
				.findViewById(R.id.browser_remocon_button);

		// Vue Magicモード用の表示定義
		LinearLayout llVueMenuRight = (LinearLayout) clView
				.findViewById(R.id.vue_menu_right);
		// The right menu area is always shown for VueMagic rows.
		llVueMenuRight.setVisibility(View.VISIBLE);

		final LinearLayout clSubMenuLayout = (LinearLayout) clView
				.findViewById(R.id.vue_menu_right_submenu);
		// The submenu starts hidden; the selection check further down then sets it to VISIBLE or
		// INVISIBLE.
		clSubMenuLayout.setVisibility(View.GONE);
		// / ここまで

		boolean fbConnect = false;
		ProjectorStatus clConPjStatus = ServiceController.getInstance()
				.getConnectedProjector();

		if (clPjStatus != null && clConPjStatus != null) {
			// VueMagic rows match the connected projector by IP address.
			if (clPjStatus.getPjIpAddr().equals(clConPjStatus.getPjIpAddr()) == true) {
				fbConnect = true;
			}
		}

		if (llVueMagicMain != null) {
			// Projector Name & IP address
			final boolean fbConnect2 = fbConnect;
			llVueMagicMain.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("DEBUG_TEST", new DebugInfo() + "start");
					if ((mActivity != null)
							&& (mActivity.getPJSearchFeature() != null)) {
						Log.d("DEBUG_TEST", new DebugInfo() + "one step");

						// Unlike normal rows, tapping the connected VueMagic row clears the
						// selection instead of selecting it.
						if (true == fbConnect2) {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							// 接続しているプロジェクタを選択したとき
							// メニュー選択リセット
							ProjectorSearchAdapter.this.setSelectPosition(-1);
							mActivity.getPJSearchFeature().updateProjectorList(false);
						} else {
							Log.d("DEBUG_TEST", new DebugInfo() + "one step");
							// 非接続プロジェクタを選択したとき
							Gson gson = new Gson();
							Log.d("DEBUG_TEST", new DebugInfo() + "show msg:"+gson.toJson(clPjStatus));
							mActivity.getPJSearchFeature().updateProjectorList(true);
							mActivity.getPJSearchFeature().PreLiveStart(clPjStatus);
						}
					}
					Log.d("DEBUG_TEST", new DebugInfo() + "end");
				}
			});

			// The name comes from getName here, not from getPjName as in normal rows.
			tvVueMagicName.setText(clPjStatus.getName().trim());
			tvVueMagicIpaddr.setText(clPjStatus.getPjIpAddr().trim());

			if (fbConnect == true) {
				tvVueMagicName.setTextColor(m_context.getResources().getColor(
						R.color.pj_select));
				tvVueMagicIpaddr.setTextColor(m_context.getResources().getColor(
						R.color.pj_select));
			} else {
				tvVueMagicName.setTextColor(Color.WHITE);
				tvVueMagicIpaddr.setTextColor(Color.WHITE);
			}
		}

		// Disconnect
		if (btMagicDisconnect != null) {
			if (fbConnect == true) {
				btMagicDisconnect.setVisibility(View.VISIBLE);
				btMagicDisconnect.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((mActivity != null)
								&& (mActivity.getPJSearchFeature() != null)) {
							mActivity.getPJSearchFeature().DisconnectProjector();
						}
					}
				});
			} else {
				btMagicDisconnect.setVisibility(View.INVISIBLE);
				btMagicDisconnect.setOnClickListener(null);
			}
		}

		// 右メニュー領域Touch処理
		if (llVueMenuRight != null) {
			// Every touch event on the right menu, not only a tap, selects this row, shows its
			// submenu and returns true to consume the event. notifyDataSetChanged makes the list
			// rebind all rows, so a previously selected row loses its submenu.
			llVueMenuRight.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ProjectorSearchAdapter.this.setSelectPosition(fiPosition);

					clSubMenuLayout.setVisibility(View.VISIBLE);

					ProjectorSearchAdapter.this.notifyDataSetChanged();

					return true;
				}
			});
		}
		// サブメニュー表示・非表示
		if ((m_selectPosition != -1) && (m_selectPosition == fiPosition)) {
			// Reapplied on every bind, so a recycled view shows the submenu only if this position
			// is the selected one.
			clSubMenuLayout.setVisibility(View.VISIBLE);
		} else {
			clSubMenuLayout.setVisibility(View.INVISIBLE);
		}

		// サブメニュー
		btMagicShow.setVisibility(View.VISIBLE);

		btWebSetting.setVisibility(View.INVISIBLE);
		btRemocon.setVisibility(View.INVISIBLE);

		// setExitWebForVueMagic decides whether the web setting and remote-control buttons are
		// shown or removed with GONE, overriding the INVISIBLE set just above.
		if (true == clPjStatus.setExitWebForVueMagic()) {
			btWebSetting.setVisibility(View.VISIBLE);
			btRemocon.setVisibility(View.VISIBLE);
		} else {
			btWebSetting.setVisibility(View.GONE);
			btRemocon.setVisibility(View.GONE);
		}

		// Wireless表示
		if (btMagicShow != null) {
			// The show button calls PreLiveStart for this row's status without the list refresh
			// that a row tap does.
			btMagicShow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((mActivity != null)
							&& (mActivity.getPJSearchFeature() != null)) {
						mActivity.getPJSearchFeature().PreLiveStart(clPjStatus);
					}
				}
			});
		}

		// WebSetting表示
		if (btWebSetting != null) {
			btWebSetting.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((mActivity != null)
							&& (mActivity.getPJSearchFeature() != null)) {
						String strProjectorIpAddr = null;

						// A projector with a password set gets connectPasswordError instead of a
						// browser.
						if (true == clPjStatus.getSetPassword()) {
							mActivity.getPJSearchFeature().connectPasswordError();
						} else {
							strProjectorIpAddr = "http://"
									+ clPjStatus.getPjIpAddr();

							Uri uri = Uri.parse(strProjectorIpAddr);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							m_context.startActivity(intent);
						}
					}
				}
			});
		}

		// Web remocon表示
		if (btRemocon != null) {
			btRemocon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((mActivity != null)
							&& (mActivity.getPJSearchFeature() != null)) {
						String strProjectorIpAddr = null;

						if (true == clPjStatus.getSetPassword()) {
							mActivity.getPJSearchFeature().connectPasswordError();
						} else {
							// Same as the web setting button, but with the browser_remocon_url
							// string resource appended after the IP address.
							strProjectorIpAddr = "http://"
									+ clPjStatus.getPjIpAddr()
									+ m_context
											.getString(R.string.browser_remocon_url);

							Uri uri = Uri.parse(strProjectorIpAddr);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							m_context.startActivity(intent);
						}
					}
				}
			});
		}
	}

	/**
	 * Ignores positions at or beyond the current count, for example p = 3 with three items, while
	 * negative values, including -1 for no selection, are accepted. It does not refresh the list
	 * by itself.
	 */
	public void setSelectPosition(int p){
		if(p < getCount()){
			m_selectPosition = p;
		}
	}

	public int getSelectPosition(){
		return m_selectPosition;
	}

	@Override
	public void clear() {
		Log.d("DEBUG_TEST", new DebugInfo() + "!!!!!!!! clear !!!!!!!");
		m_selectPosition = -1;
		super.clear();
	}
	/**
	 * Logs the item as JSON before delegating, so each added status appears in the debug log.
	 */
	@Override
	public void add(ProjectorStatus object) {
		Log.d("DEBUG_TEST", new DebugInfo() + "!!!!!!!! add !!!!!!!");
		Gson gson = new Gson();
		Log.d("DEBUG_TEST", new DebugInfo() + "add:" + gson.toJson(object));
		super.add(object);
	}

}
