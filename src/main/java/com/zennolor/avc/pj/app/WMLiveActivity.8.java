package com.zennolor.avc.pj.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.zennolor.avc.pj.IServiceEvent;
import com.zennolor.avc.pj.ProjectorStatus;
import com.zennolor.avc.pj.R;
import com.zennolor.avc.pj.ServiceController;
import com.zennolor.avc.pj.app.VueMagic.VueMagicApp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the projector connection, password, remote-control and message dialogs, all built by id in
 * onCreateDialog and shown through the Activity's managed-dialog mechanism.
 */
public class WMLiveActivity extends Activity implements AdapterView.OnItemClickListener ,View.OnClickListener,View.OnLongClickListener ,DialogInterface.OnClickListener,IServiceEvent{

	private ImageButton m_MultiBtn;
    
	private PJSearchFeature m_PJSearchFeature;
    
	private ImageButton m_clEnlargeReduceBtn = null;
	
	ProgressDialog prgDiag = null;
	ProgressDialog m_prgDiagNoCancel = null;
    ProgressDialog m_NetwordChangeDialog = null;
    ProgressDialog m_NetwordChangeDialogNoCancel = null;
    Dialog m_otherUseDialog = null;

    private Dialog m_multiModeDialog = null;
    private Dialog m_multiConferenceModeDialog = null;
    private boolean m_isCreateRemocon = false;
    private int m_tmpSelectButton = 1;
    private String m_userNameText = null;
    private boolean m_userNameToggleCheck = true;
    
    private ImageButton m_index1Button = null;
    private ImageButton m_index2Button = null;
    private ImageButton m_index3Button = null;
    private ImageButton m_index4Button = null;
    
    private Button m_modeButton = null;
    private ToggleButton m_showNameButton = null;
    private ImageButton m_upperButton = null;
    private ImageButton m_rightButton = null;
    private ImageButton m_leftButton = null;
    private ImageButton m_downButton = null;
    private ImageButton m_enterButton = null;
    private EditText m_userNameEditText = null;
    private TextView m_modeSelectText = null;
    
    private Spinner m_spinner = null;
    
    private VueMagicApp m_clVueMagicApp;
    EasyRemocon m_easyRemocon;
    private ProjectorStatus m_AccessProjector;
    EditText text_password;
    CheckBox check_password;

    @Override
	protected Dialog onCreateDialog(int id) {

		Log.i("TAG_onCreateDialog", "id:" + id);
		switch (id) {
		case 0: {
			// VueMagic起動から呼ばれている場合の処理
			ProjectorStatus projector = ServiceController.getInstance().getConnectedProjector();
			// Falls back to the projector held by the search feature when no projector is
			// connected yet.
			if(projector == null){
				projector = m_PJSearchFeature.getProjectorStatus();
			}
			if(projector != null && true == projector.getVueMagicMode()){
				
				//接続中ダイアログを予め閉じておく
				try {
					dismissDialog(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					dismissDialog(12);
				} catch (Exception e) {
					e.printStackTrace();
				}
				  
				//VueMagic接続開始
				m_clVueMagicApp.setVueMagicProjector(projector);
				return m_clVueMagicApp.createPassWordDialog(projector);
			}
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			text_password = new EditText(this);
			// Masked by default. The checkbox below only swaps the input type between masked and
			// visible, and the typed text stays.
			text_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
			text_password.setText("");
			text_password.setPadding(10, 0, 10, 0);
			// パスワード入力文字数制限
			text_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
			check_password = new CheckBox(this);
	        check_password.setText(getString(R.string.show_password));
	        check_password.setChecked(false);
	        check_password.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(((CheckBox)v).isChecked()) {
						text_password.setInputType(InputType.TYPE_CLASS_TEXT|  
				    			          			InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);			    
					} else {
						text_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
				    }
				}
			});
	        
			layout.addView(text_password);
			layout.addView(check_password);
			// Not cancelable, so every exit goes through one of the handlers below. Each one hides
			// the keyboard and blanks the field, because the cached dialog would otherwise show
			// the old password next time.
			AlertDialog alertD = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.password_input))
					.setView(layout)
					.setCancelable(false)
					.setPositiveButton(
							getString(R.string.dialog_ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									InputMethodManager imm;
									imm=(InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);            
									// The password is sent before the field is cleared. Reversing
									// these two lines would send an empty string.
									ServiceController.getInstance().sendPassword( text_password.getText().toString() );
									text_password.setText("");
								}
							}).setOnKeyListener(new DialogInterface.OnKeyListener() {
								//キーが押されたときの処理
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									// Back is consumed on both key-down and key-up so the default
									// handling never runs. Only the key-up cancels the projector
									// init and closes the dialog.
									if(keyCode == KeyEvent.KEYCODE_BACK) {
										if(event.getAction() == KeyEvent.ACTION_UP) {
											InputMethodManager imm;
											imm=(InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);
											ServiceController.getInstance().pjInitCancel();
											text_password.setText("");
											dialog.dismiss();
										}
										return true;
									}
									return false;
								}
							} )
							.setOnCancelListener(new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface paramDialogInterface){
									InputMethodManager imm;
									imm=(InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);
				            
									ServiceController.getInstance().pjInitCancel();
									text_password.setText("");
									paramDialogInterface.dismiss();
								}
							} )
							.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			
								@Override
								public void onClick(DialogInterface dialog, int which) {
									InputMethodManager imm;
									imm=(InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(text_password.getWindowToken(), 0);            
									ServiceController.getInstance().pjInitCancel();	
									text_password.setText("");
								}
							}).create();
				return alertD;
		}
		case 1: {
			Log.i("TAGkk", "WMLiveActivity.java_connecting_to_projector 1");
			prgDiag = new ProgressDialog(this);
			prgDiag.setCancelable(false);
			prgDiag.setMessage(this.getString(R.string.connecting_to_projector));
			prgDiag.setIndeterminate(true);
			prgDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prgDiag.setOnKeyListener( new DialogInterface.OnKeyListener() { 
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				      
					// Any key's ACTION_UP is consumed here, not just back. Back, the cancel button
					// and the cancel listener all cancel both the init and the pending projector
					// switch.
					if(event.getAction() == KeyEvent.ACTION_UP) {
		            	if(keyCode == KeyEvent.KEYCODE_BACK) {
		            		ServiceController.getInstance().pjInitCancel();
			                m_PJSearchFeature.cancelDiffPjConnect();
		            	}
		            	return true;
		            }
		            return false;
				}
			});
			prgDiag.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					ServiceController.getInstance().pjInitCancel();
					m_PJSearchFeature.cancelDiffPjConnect();
				}
			});
			prgDiag.setButton(getString(R.string.pj_search_cancel), new android.content.DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					ServiceController.getInstance().pjInitCancel();
					m_PJSearchFeature.cancelDiffPjConnect();
				}
			});
			
			
			return prgDiag;
		}
		case 2:
		case 16:{
			// Remote-control dialog. The flag stays true until the cancel listener below resets
			// it.
			m_isCreateRemocon = true;
			Resources res = getResources();
			
			int titleResId = 0 ;
			View multiModeView = null;
			
			final ProjectorStatus projector = ServiceController.getInstance().getConnectedProjector();
			
			LayoutInflater inflater = LayoutInflater.from(this);
			// Conference mode uses its own layout and assigns only the enlarge button, name toggle
			// and name field. The index, arrow, mode and spinner fields are set only in the other
			// branch.
			if(projector != null && true == projector.getConferenceMode()  ) {
				titleResId = R.string.livemode;
				multiModeView = inflater.inflate(R.layout.conferencemode_remotecontroller, null);
				m_clEnlargeReduceBtn = (ImageButton)multiModeView.findViewById(R.id.confereceModeEnterShowButton);
				m_clEnlargeReduceBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkEnlargeReduceAsynctask();
					}
				});
				
				m_showNameButton = (ToggleButton)multiModeView.findViewById(R.id.userNameConfreneceModeShowButton);
				m_userNameEditText = (EditText)multiModeView.findViewById(R.id.userNameConferenceModeEditText);
			}else {
				
				titleResId = R.string.multiLive;
				multiModeView = inflater.inflate(R.layout.remotecontroller, null);

				m_index1Button = (ImageButton)multiModeView.findViewById(R.id.index1Button);
				m_index2Button = (ImageButton)multiModeView.findViewById(R.id.index2Button);
				m_index3Button = (ImageButton)multiModeView.findViewById(R.id.index3Button);
				m_index4Button = (ImageButton)multiModeView.findViewById(R.id.index4Button);
				
				m_modeButton = (Button)multiModeView.findViewById(R.id.applyButton1);
				m_showNameButton = (ToggleButton)multiModeView.findViewById(R.id.userNameShowButton);
				m_upperButton = (ImageButton)multiModeView.findViewById(R.id.upperButton);
				m_rightButton = (ImageButton)multiModeView.findViewById(R.id.rightButton);
				m_leftButton = (ImageButton)multiModeView.findViewById(R.id.leftButton);
				m_downButton = (ImageButton)multiModeView.findViewById(R.id.downButton);
				m_enterButton = (ImageButton)multiModeView.findViewById(R.id.enterButton);
				m_modeSelectText = (TextView)multiModeView.findViewById(R.id.modeText);
				m_userNameEditText = (EditText)multiModeView.findViewById(R.id.userNameEditText);
	            
				m_index1Button.setOnClickListener(this);
				m_index2Button.setOnClickListener(this);
				m_index3Button.setOnClickListener(this);
				m_index4Button.setOnClickListener(this);
				m_upperButton.setOnClickListener(this);
				m_rightButton.setOnClickListener(this);
				m_leftButton.setOnClickListener(this);
				m_downButton.setOnClickListener(this);
				m_enterButton.setOnClickListener(this);
				m_modeButton.setOnClickListener(this);
				
				// Item order sets spinner positions: 0 full screen, 1 multi4, 2 index4, 3 index16.
				// The listener below depends on this order.
				m_spinner = (Spinner)multiModeView.findViewById(R.id.modeSelectSpinner);
				List<HashMap<String, Object>> items =
						new ArrayList<HashMap<String, Object>>();
				Map<String, Object> item1 = new HashMap<String, Object>();
		        item1.put("image", BitmapFactory.decodeResource(getResources(),R.drawable.fullscreen));
		        item1.put("title", res.getString(R.string.mode_fullScreen));
		        items.add((HashMap<String, Object>) item1);
		        Map<String, Object> item2 = new HashMap<String, Object>();
		        item2.put("image", BitmapFactory.decodeResource(getResources(),R.drawable.multi4));
		        item2.put("title", res.getString(R.string.mode_multi4));
		        items.add((HashMap<String, Object>) item2);
		        Map<String, Object> item3 = new HashMap<String, Object>();
		        item3.put("image", BitmapFactory.decodeResource(getResources(),R.drawable.index4));
		        item3.put("title", res.getString(R.string.mode_index4));
		        items.add((HashMap<String, Object>) item3);
		        Map<String, Object> item4 = new HashMap<String, Object>();
		        item4.put("image", BitmapFactory.decodeResource(getResources(),R.drawable.index16));
		        item4.put("title", res.getString(R.string.mode_index16));
		        items.add((HashMap<String, Object>) item4);
		        SpinnerAdapter adapter = new SpinnerAdapter
		        						(this,items, R.layout.spinner_layout,
		        						new String[]{"image","title"},
		        						new int[]{R.id.spinner_image,R.id.spinner_title});
		        adapter.setDropDownViewResource(R.layout.spinner_layout);
				m_spinner.setAdapter(adapter);
				m_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Only multi4 and index4 (positions 1 and 2) use the four index buttons,
						// and the last chosen one is selected again. Other modes clear the
						// selection and disable all four.
						if( position == 1 || position == 2 ) {
							setPositionImageButtonEnable(m_tmpSelectButton);
			        		m_index1Button.setEnabled(true);
			        		m_index2Button.setEnabled(true);
			        		m_index3Button.setEnabled(true);
			        		m_index4Button.setEnabled(true);
						}else {
							m_index1Button.setSelected(false);
							m_index2Button.setSelected(false);
							m_index3Button.setSelected(false);
							m_index4Button.setSelected(false);
							m_index1Button.setEnabled(false);
							m_index2Button.setEnabled(false);
							m_index3Button.setEnabled(false);
							m_index4Button.setEnabled(false);
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						// Do nothing
						
					}
				});
			}
			
			//ToggleButtonに文字列をセット
			m_showNameButton.setTextOff(res.getString(R.string.not_show_username));
			m_showNameButton.setTextOn(res.getString(R.string.show_username));
			//ToggleButtonの押下状態を設定
			m_showNameButton.setChecked(getPreferenceForShowUser());
			final View actionAlertView = multiModeView;
			m_showNameButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Log.d("ToggleButton","call OnCheckdChangeListener");
					// The toggle state is saved every time. When it turns on, the name field is
					// locked and its current text is saved as the user name.
					m_userNameToggleCheck = isChecked;
					setPrefarence(2);
					if (!isChecked) {
						//Switch OFF
						m_userNameEditText.setEnabled(true);
					}else{
						//Switch ON
						m_userNameEditText.setEnabled(false);
						SpannableStringBuilder getText = (SpannableStringBuilder) m_userNameEditText.getText();
						m_userNameText = getText.toString();
						setPrefarence(1);
					}
					InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actionAlertView.getWindowToken(), 0);
					
				}
			});
			
			// Starts from the saved name and toggle state. A shown name keeps the field locked,
			// matching the toggle listener.
			m_userNameEditText.setText(getPreferenceForUserName());
			if(getPreferenceForShowUser()){
				m_userNameEditText.setEnabled(false);
			}else{
				m_userNameEditText.setEnabled(true);
			}
			m_userNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			
			m_userNameEditText.setOnKeyListener(new EditText.OnKeyListener(){
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_UP
							&& keyCode == KeyEvent.KEYCODE_ENTER){
						InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						return true;
					}
					return false;
				}
				
			});
			InputFilter inputFilter = new InputFilter() {
		      @Override
		      public CharSequence filter(CharSequence source, int start,
		          int end,  Spanned dest, int dstart, int dend) {
		        // The whole inserted chunk is accepted or dropped at once. For example, pasting
		        // "ab-c" inserts nothing. A deletion passes an empty source, which fails the "+"
		        // pattern, but returning "" for it is the same as keeping it, so deleting still
		        // works.
		        if(source.toString().matches("^[0-9a-zA-Z ]+$") && (dest.length()<9)) {
		          return source;
		        }
		        return "";
		      }
		    };

		    // Filters run in order. The first one lets input through while the field holds up to 8
		    // characters, and LengthFilter(8) then trims the result. With 8 characters already
		    // present, a new character passes the first filter but is cut to nothing by the
		    // second.
		    InputFilter[] filters = new InputFilter[2];
		    filters[0] = inputFilter;
		    // '^[0-9a-zA-Z ]+$'にマッチした場合：マッチした文字が入力される
		    // '^[0-9a-zA-Z ]+$'にマッチしない場合：空文字列が強制的に入力される
		    filters[1] = new InputFilter.LengthFilter(8);
		    
		    m_userNameEditText.setFilters(filters);
	        
			
			
			// Touching outside or pressing back cancels. The cancel listener deselects the multi
			// button and drops both dialog references, but the Activity still caches the dialog
			// for this id.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle(titleResId)
					.setCancelable(true)
					.setView(multiModeView)
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								m_isCreateRemocon = false;
								m_MultiBtn.setSelected(false);
								InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(actionAlertView.getWindowToken(), 0);
								m_userNameEditText.setFocusable(false);
								if(m_multiModeDialog != null) {
									m_multiModeDialog.dismiss();
									m_multiModeDialog = null;
								}
								if(m_multiConferenceModeDialog != null) {
									m_multiConferenceModeDialog.dismiss();
									m_multiConferenceModeDialog = null;
								}
							}
					 });
			
				// Repeats the earlier conference-mode test so the dialog ends up in the field
				// matching the layout that was inflated.
				if(projector != null && true == projector.getConferenceMode()  ) {
					m_multiConferenceModeDialog = builder.create();
					m_multiConferenceModeDialog.setCanceledOnTouchOutside(true);
					m_showNameButton.setEnabled(true);
					return m_multiConferenceModeDialog;
				}else {
					m_multiModeDialog = builder.create();
					m_multiModeDialog.setCanceledOnTouchOutside(true);
					setAllEnable(false);
					return m_multiModeDialog;
				}
		}
		case 3:
			// Cases 3 to 11 and 17 are single-button message dialogs. Ids 4/6 and 5/7 share the
			// same message.
			return CreateAlertDialog( id, "", getString(R.string.pj_no_sd), null, getString(R.string.content_back) );

		case 4:
		case 6:
			return CreateAlertDialog( id, "", getString(R.string.jpg_file_notFound), null, getString(R.string.content_back) );
	            
		case 5:
		case 7:
			return CreateAlertDialog( id, "", getString(R.string.document_file_notFound), null, getString(R.string.content_back) );
			
		case 8:
			return CreateAlertDialog( id, getString(R.string.pj_no_ip_title), getString(R.string.pj_no_ip_contens), null, "OK" );
			
		case 9:
			// Kept in a field, unlike the other message dialogs.
			m_otherUseDialog = CreateAlertDialog( id, getString(R.string.alert_Message), getString(R.string.PJ_SEARCHING_ERR), null, "OK" );
			return m_otherUseDialog;
			
		case 10:
			return CreateAlertDialog( id, "", getString(R.string.no_thumbnail_dialog_msg), null, getString(R.string.content_back) );

		case 11:
			return CreateAlertDialog( id, "", getString(R.string.NO_DOCUMENT_FILES_CANCELL), null, getString(R.string.content_back) );
			
			
		case 12: {
			
			Log.i("TAGkk", "WMLiveActivity.java_connecting_to_projector 2");
			
			// Same spinner as id 1 but without any way to cancel. Every key-up, back included, is
			// swallowed and there is no button.
			m_prgDiagNoCancel = new ProgressDialog(this);
			m_prgDiagNoCancel.setCancelable(false);
			m_prgDiagNoCancel.setMessage(this.getString(R.string.connecting_to_projector));
			m_prgDiagNoCancel.setIndeterminate(true);
			m_prgDiagNoCancel.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			m_prgDiagNoCancel.setOnKeyListener(new DialogInterface.OnKeyListener(){ 
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_UP) {
		            	return true;
		            }
		            return false;
	            }
			});

			return m_prgDiagNoCancel;
		}

		case 13: {
			// リモコンを毎回作り直す
			if(m_easyRemocon != null) {
				m_easyRemocon = null;
			}
			
			// removeDialog(13) in the cancel listener clears the cached dialog, so the next
			// showDialog(13) comes back here. A new remote is then built for the current
			// m_AccessProjector.
			m_easyRemocon = new EasyRemocon(this, m_AccessProjector);
			View clView = m_easyRemocon.getRemoconView();
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.easy_remocon)
					.setCancelable(true)
					.setView(clView)
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(13);
						}});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		}
		
		case 14: {
			    // Same cancel paths as id 1, with the network-change message.
			    m_NetwordChangeDialog = new ProgressDialog(this);
				m_NetwordChangeDialog.setCancelable(false);
				m_NetwordChangeDialog.setMessage(this.getString(R.string.network_change));
				m_NetwordChangeDialog.setIndeterminate(true);
				m_NetwordChangeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_NetwordChangeDialog.setOnKeyListener( new DialogInterface.OnKeyListener() { 
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					      
						if(event.getAction() == KeyEvent.ACTION_UP) {
			            	if(keyCode == KeyEvent.KEYCODE_BACK) {
			            		ServiceController.getInstance().pjInitCancel();
				                m_PJSearchFeature.cancelDiffPjConnect();
			            	}
			            	return true;
			            }
			            return false;
					}
				});
				
				m_NetwordChangeDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						ServiceController.getInstance().pjInitCancel();
						m_PJSearchFeature.cancelDiffPjConnect();
					}
				});
				
				m_NetwordChangeDialog.setButton(getString(R.string.pj_search_cancel), new android.content.DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						ServiceController.getInstance().pjInitCancel();
						m_PJSearchFeature.cancelDiffPjConnect();
					}
				});

				return m_NetwordChangeDialog;
			}

         case 15: {
    		 // Non-cancelable variant of id 14: all key-ups are swallowed and there is no button.
    		 m_NetwordChangeDialogNoCancel = new ProgressDialog(this);
    		 m_NetwordChangeDialogNoCancel.setCancelable(false);
    		 m_NetwordChangeDialogNoCancel.setMessage(this.getString(R.string.network_change));
    		 m_NetwordChangeDialogNoCancel.setIndeterminate(true);
    		 m_NetwordChangeDialogNoCancel.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		 m_NetwordChangeDialogNoCancel.setOnKeyListener( new DialogInterface.OnKeyListener() { 
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_UP) {
		            	return true;
		            }
		            return false;
				}
		    });
		 
			 return m_NetwordChangeDialogNoCancel;
		}
         
        case 17:
            return CreateAlertDialog( id, "", getString(R.string.Android_version_check_pdf), null, getString(R.string.content_back) );
        // Vue Magic操作ダイアログ
        case 18: {
            // VueMagic control dialog. It is bound to whatever projector is connected when the
            // dialog is first created.
            m_isCreateRemocon = true;
            final ProjectorStatus projector = ServiceController.getInstance().getConnectedProjector();            
            m_clVueMagicApp.setVueMagicProjector(projector);
            return m_clVueMagicApp.createCtlDialog(false);
        }
		default:
			Log.e("DEBUG", "onCreateDialog error id:"+id);
			// For an unknown id no dialog is created and nothing is shown.
			return null;
		}
	}
}
