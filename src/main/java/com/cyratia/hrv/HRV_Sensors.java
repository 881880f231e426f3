/*
 * Takes heart-rate readings from ANT+ or Bluetooth sensors and feeds them into running heart-rate
 * statistics and RR-interval HRV metrics, while keeping the sensor status line and the recording
 * controls in step with the connection state. Callbacks from both the Ant and Bluetooth objects
 * end in handleHREvent and handleRREvent. ANT+ and Bluetooth connection attempts share one
 * timeout_timer, which is cancelled when a device connects or a new attempt begins. initAnt must
 * run before the other ant methods use ant, and initBT before btConnect or btDisconnect use
 * bt_hrt.
 */
package com.cyratia.hrv;

import android.bluetooth.BluetoothProfile;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;

import com.cyratia.share.bluetooth.Bluetooth;
import com.cyratia.share.system.MyThread;
import com.cyratia.share1.ant.Ant;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public abstract class HRV_Sensors extends HRV_Basic {
	void handleHREvent( int hrate ) {
		cur_hrate = hrate;
		// A min_hrate of 0 counts as unset, so the next reading always replaces it: readings 60,
		// 0, 70 leave min_hrate at 60, then 0, then 70.
		if( cur_hrate < min_hrate || min_hrate == 0 ) {
			min_hrate = cur_hrate;
			}
		if( cur_hrate > max_hrate ) {
			max_hrate = cur_hrate;
			}
		num_hrate++;
		sum_hrate += cur_hrate;
		avg_hrate = sum_hrate / num_hrate;
		}

	/**
	 * Returns false when not recording, when the interval is outside 50–5000 ms (30 is logged and
	 * dropped, 800 passes), or when the write fails; otherwise returns what rr_vector.add returns.
	 */
	boolean handleRREvent( int rrtime ) {
		if( !recording ) return false;
		if( rrtime < 50 || rrtime > 5000 ) {
			log(format("ILLEGAL RR-VALUE: %d msec",rrtime));
			return false;
			}
		try {
			// Each accepted interval is written and flushed before the statistics. A value that
			// cannot be written is reported and, like a rejected one, not counted.
			rr_writer.write(format("%4d\n",rrtime)); 
			rr_writer.flush();
			}
			catch( IOException e ) {
			log("RR-FILE WRITE ERROR: "+e);
			showToast("Cannot write RR file.");
			return false;
			}
		// hrv_total_time adds up every accepted interval itself, while hrv_time is whatever sum
		// rr_vector reports.
		hrv_total_time += rrtime;
		boolean result = rr_vector.add(rrtime);
		hrv_rr= rrtime;
		hrv_time= (int) rr_vector.getSum();
		hrv_min_rr= rr_vector.getMin();
		hrv_max_rr= rr_vector.getMax();
		hrv_avg_rr= rr_vector.getAvg();
		hrv_sdnn= rr_vector.getSDNN();
		hrv_pnn50= rr_vector.getPNN50();
		hrv_rmssd= rr_vector.getRMSSD();
		hrv_lnrmssd= rr_vector.getLNRMSSD();
		hrv_sd1= rr_vector.getSD1();
		hrv_sd2= rr_vector.getSD2();
		hrv_sd_ratio= rr_vector.getSDRatio();
		hrv_si= rr_vector.getStressIndex();
		hrv_score= rr_vector.getScore();
		int artefacts= rr_vector.getArtefacts();
		// highlight the RR display when new artefacts were detected
		if( artefacts > hrv_artefacts ) {
			// Colour changes are posted to handler because this method runs from sensor callbacks;
			// the colour returns to normal on the first interval that adds no new artefact.
			handler.post( new Runnable() { public void run() { 
				tv_rr_right.setTextColor( RED ); 
			}});
			}
			else {
			handler.post( new Runnable() { public void run() { 
				tv_rr_right.setTextColor( text_clr_strong ); 
			}});
			}
		hrv_artefacts= artefacts;
		// The alarm is checked only with a sliding interval, once tick_seconds has reached
		// rec_interval, and with a positive limit. With a trigger of 3, the third high reading
		// plays the sound. A low reading resets the count only before the trigger is reached, so
		// after firing the count keeps rising and the alarm does not repeat.
		if( sliding_interval && tick_seconds >= rec_interval && stress_index_limit > 0 ) {
			if( hrv_si >= stress_index_limit ) {
				stress_alarm_count++;
				if( stress_alarm_count == stress_alarm_trigger ) {
					playSound( sound_alarm_uri );
					showToast( "Stress Alarm ("+stress_index_limit+")" );
					}
				}
				else if( stress_alarm_count < stress_alarm_trigger ) {
					stress_alarm_count= 0;
					}
			}

		update_charts();
		return result;
		}

	///////////////////////////////////////////////////////////////////////////////////
	// ANT+
	///////////////////////////////////////////////////////////////////////////////////

	void initAnt( boolean start_scanning ) {
		ant= new Ant( this ) {
			public void writeLog( String s ) { if( !s.equals("") ) { s= "ANT: "+s; } log(s); }
			public void handleDeviceMessage( String plugin_id, int device_number, String message_id, String message ) {
				// Only messages from the ant_hrate plugin are handled; all others are ignored.
				if( !plugin_id.equals("ant_hrate") ) { return; }
				String device_key= format( "%d", device_number );
				if( message_id.equals("state") ) {
					log( format("ANT+  HR %s : %s", device_key, message ));
					// A state report shows the channel is working, so the restart count starts
					// again from zero.
					ant_restart_count= 0;
					return;
					}
				if( message_id.equals("stopped") ) {
					// Without ANT+ support the sensor line falls back to the Bluetooth name, drawn
					// weak when that name is empty.
					if( message.equals("DEPENDENCY_NOT_INSTALLED") || message.equals("ADAPTER_NOT_DETECTED") ) {
						ant_available= 0;
						int color= ( bt_connect_name.equals("") ) ? text_clr_weak : text_clr_strong;
						set_sensor_line( bt_connect_name, color, Typeface.BOLD, false );
						if( ant_report_not_installed ) {
							String ant_message= 
								"ANT+ is not supported by your phone directly. You could try to use an ANT+ USB stick. Visit " +
								"<a href=\"http:thisisant.com\">thisisant.com</a> for support.";
							acknowledge( string_ant_not_available, Html.fromHtml(ant_message) );
	        					// Cancelling the timer here stops the scan timeout from reporting
	        					// again after the dialog.
	        					if( timeout_timer != null ) {
	        						timeout_timer.cancel(); timeout_timer= null;
	        						}
							}
						return;
						}
					// Only these two failures trigger a rescan; any other stop reason is ignored.
					if( message.equals("OTHER_FAILURE") || message.equals("CHANNEL_NOT_AVAILABLE") ) {
						log( format("ANT: %-7s %s", plugin_id, message ));
						antRestart( message );
						}
					return;
					}
				if( message_id.equals("connect_failed") ) {
		    			showToast( format("ANT: %-7s %s", plugin_id, message_id ));
		    			if( message.equals("SEARCH_TIMEOUT") ) {
		    				antRestart( message );
		    				}
					return;
					}
				if( message_id.equals("device") ) {
					// Dropping the Bluetooth link right away leaves the ANT+ device as the only
					// source of readings.
					ant.connectToHeartRateDevice( device_key );
					btDisconnect();
					return;
					}

				if( message_id.equals("connected") ) {
        					if( timeout_timer != null ) {
        						timeout_timer.cancel(); timeout_timer= null;
        						}
					// A non-empty ant_connect_name is what makes the 12 s scan timeout stay
					// silent; it is also saved to preferences.
					ant_connect_name= device_key;
					write_preferences();
					set_sensor_line( format("ANT+  HR-Sensor  %s", device_key), text_clr_strong, Typeface.BOLD, false );
					// A selected past recording is cleared so the display shows the live sensor.
					if( active_rec_item != -1 ) {
						active_rec_item= -1;
						reset_recording();
						update_display();
						button_middle.setVisibility( View.GONE );
						}
					enable_button( button_left, "START" );
					// The post-increment means auto_start fires only on the first ANT+ connection
					// in this object's life, not on reconnects after a restart.
					if( ant_connect_count++ == 0 && auto_start ) {
						start_recording();
						}
					return;
					}

				if( message_id.equals("disconnected") ) {
					return;
					}

				if( message_id.equals("state") ) {
					showToast( format("ANT+  HR %s : %s", device_key, message ));
					return;
					}

				if( message_id.equals("battery") ) {
					ant_battery_status= message;
					handler.post( new Runnable() { public void run() { 
						tv_battery.setText(message);
					}});
					return;
					}
				}
			public void handleHeartRateEvent( int device_number, long source_nsec, int heartRate, long nsec_passed ) {
				if( hr_sensor_enabled ) { handleHREvent( heartRate ); }
				}
			public void handleRRIntervalEvent( int device_number, long source_nsec, float rrInterval ) {
				// Rounds to the nearest millisecond, so 812.6 becomes 813.
				if( hr_sensor_enabled ) { handleRREvent( (int)( rrInterval + 0.5f ) ); }
				}
			};
		if( start_scanning ) {
			set_sensor_line( "ANT+  Connecting", text_clr_weak, Typeface.NORMAL, true );
					ant_connect_name= "";
					ant.startHeartRateScanning();
			}
		}
	
	void antScanAndConnect( String antDeviceNumber ) {
		// antDeviceNumber only changes the label; the scan itself is not limited to that device.
		String antDeviceName = "";
		// Scan ANT and connect to HR/HRV Sensor
		if(!antDeviceNumber.equals("")) { antDeviceName= "ANT+  HR Sensor  "+antDeviceNumber; } else { antDeviceName= "ANT+  HR Sensor"+"  "; }
		showToast("Scanning ANT+ Devices"); set_sensor_line(antDeviceName, text_clr_weak, Typeface.NORMAL, true );
		ant_connect_name= "";
		write_preferences();
		if( timeout_timer != null ) {
			timeout_timer.cancel(); timeout_timer= null;
			}
		timeout_timer= new Timer(); 
		// After 12 s with no device name set, the timeout is logged and shown, and the sensor line
		// is redrawn.
		timeout_timer.schedule( new TimerTask() { public void run() {
			if( ant_connect_name.equals("") ) { 
				log("ANT+ Timeout"); 
				handler.post( new Runnable() { public void run() {
					showToast( "ANT+ Timeout" );
				}});
				update_sensor_line();
			}
		}}, 12000);
		ant.startHeartRateScanning();
	}
	
	void antDisconnect() {
		// Does nothing when no ANT+ device is recorded as connected.
		if( ant_connect_name.equals("") ) return;
		showToast("ANT+ Disconnecting"); 
		ant.disconnectHeartRateDevice(""); 
		ant.stopHeartRateScanning();
		ant_connect_name= "";
		update_sensor_line();
	}
	
	void antRestart( String message ) {
		// The count only grows here and drops back to zero on the next state message.
		ant_restart_count++;
		set_sensor_line( "ANT+  Scanning ", text_clr_weak, Typeface.NORMAL, true );
		// Setting tick_seconds to -1 makes the stress alarm wait again until tick_seconds reaches
		// rec_interval.
		tick_seconds = -1;
		if( message != null ) {
			log("ANT Restart: "+message); 
    			showToast( "ANT Restart: "+message ); 
    		}     				
			else {
			log("ANT Restart");
    			showToast( "ANT Restart");
			}
				ant.stopHeartRateScanning();
				// Scanning stops first, then a background thread waits one second and posts
				// initAnt(true), which builds a new Ant object and starts scanning again.
				new MyThread() { public void run() { 
					sleep(1000);
					handler.post( new Runnable() { public void run() { 
						initAnt(true);
					}}); 
				}}.start();
		}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Bluetooth
	///////////////////////////////////////////////////////////////////////////////////

	void initBT() {
        bt_hrt= new Bluetooth( this, "hrt" ) {
    	    	public void writeLog( String s ) { log(s); }
    		// Messages go in red to the Bluetooth dialog when it is open, and to a toast
    		// otherwise.
    		public void handle_message( String message ) {
    			if( bt_dialog != null ) { 
    				bt_dialog.setMessage( message, 0xffff0000 ); 
    				bt_dialog.update(); 
    				}
    				else { showToast( message ); }
    			}
    		public void update_device( String device_name, String device_address, String state, String value ) {
    			showToast( "update_device: "+state );
    			log("");
    			log("update_device");
    			log("name = "+device_name);
    			log("addr = "+device_address);
    			log("stat = "+state);
    			log("data = "+value);
    			if( state.equals("connected") ) { 
    				bt_connect_state= 0;
    				// The stored name is replaced only when the address differs, so a known device
    				// keeps its saved name.
    				if( !bt_connect_address.equals(device_address) ) {
    					bt_connect_name= device_name;
    					bt_connect_address= device_address; 
    					}
    				bt_device_name= bt_connect_name; 
    				if( timeout_timer != null ) {
    					timeout_timer.cancel(); timeout_timer= null;
    					}
    				}
    			if( state.equals("disconnected") ) {
    				bt_connect_state= 0;
    				update_sensor_line();
    				}
    			String bt_error_message = "";
    			if( state.equals("unavailable") ) {
    				bt_connect_state= 1;
    				showToast( bt_error_message = "No HR-Monitor." );
    				update_sensor_line();
    				}
    			if( state.equals("available") ) {
    				if( !bt_connect_address.equals(device_address) ) {
    					bt_connect_address= device_address; bt_connect_name= device_name; 
    					write_preferences();
    					}
    				bt_device_name= bt_connect_name; 
    				// Other states set bt_connect_state to 0 or 1; available sets the platform
    				// STATE_CONNECTED value, which the dialog then receives.
    				bt_connect_state= BluetoothProfile.STATE_CONNECTED;
    				set_sensor_line( bt_connect_name, text_clr_strong, Typeface.BOLD, false );
    				if( active_rec_item != -1 ) {
    					active_rec_item= -1;
    					reset_recording();
    					update_display();
    					button_middle.setVisibility( View.GONE );
    					}
    				// Recording is started only if it is not already running, so a repeated
    				// available report does not restart it.
    				if( !recording ) {
					enable_button( button_left, "START" );
					if( auto_start ) {
						start_recording();
						}
    					}
    				}   			
    			if( state.equals("battery") ) {
    				bt_battery_status= value;
    				tv_battery.setText( value + " %" );
    				}
    			// bt_error_message is empty in every state except unavailable, so each update
    			// clears any earlier red message; the dialog closes 3 s after a device becomes
    			// available.
    			if( bt_dialog != null ) { 
    				bt_dialog.setMessage( bt_error_message, 0xffff0000 ); 
    				bt_dialog.setConnectName( bt_connect_name );
    				bt_dialog.setConnectAddress( bt_connect_address );
    				bt_dialog.setConnectState( bt_connect_state );
    				bt_dialog.setBatteryLevel( bt_battery_status );
    				bt_dialog.update();
    				if( state.equals("available") ) {
    					handler.postDelayed( new Runnable() { public void run() { 
    						bt_dialog.dismiss();
    						}}, 3000 );
    					}
    				}
    			}
    		// parts holds a tag followed by values, for example "hrt","72","833" gives 72 bpm and
    		// an 833 ms interval. Null parts records a heart rate of 0, and Integer.parseInt
    		// throws on text that is not a number.
    		public void update_data( String[] parts ) {
    			if( !hr_sensor_enabled ) return;
    			if( parts == null ) {
    				handleHREvent(0);
    				return;
    				}
			if( parts[0].equals("bat") ) {
    				update_device( getDeviceName(), getDeviceAddress(), "battery", parts[1] );
    				}
				if( parts[0].equals("hrt") ) {
    					int bpm_value = Integer.parseInt( parts[1] );
					handleHREvent( bpm_value );
    					if( parts.length > 2 ) {
    						int rr_value = Integer.parseInt( parts[2] );
    						handleRREvent( rr_value );
    						}
				}
			}
		};
		bt_hrt.setAutoConnect( bt_auto_connect );
		bt_hrt.registerReceiver();
	}

	void btConnect( String connect_name, String connect_address, int timeout ) {
		// While permissions are missing, this only requests them, remembers that Bluetooth asked,
		// and does not connect.
		if( permission_handler.check_permissions() > 0 ) {
			permission_requested= "bluetooth";
			permission_handler.request_permissions();
			return;
			}
		bt_battery_status = "";
   		if( timeout > 0 ) {
			set_sensor_line( connect_name, text_clr_weak, Typeface.NORMAL, true );
   			}
		if( timeout_timer != null ) {
			timeout_timer.cancel(); timeout_timer= null;
			}
		bt_hrt.connect( connect_address );
   		// A timeout of 0 connects with no label change and no timer; otherwise the timer checks
   		// bt_device_name, which update_device sets on connected or available.
   		if( timeout == 0 ) return;
		timeout_timer= new Timer(); 
		timeout_timer.schedule( new TimerTask() { public void run() {
			if( bt_device_name.equals("") ) { 
				log("btConnect: Timeout"); 
				handler.post( new Runnable() { public void run() {
					showToast( "BT Timeout" );
				}});
				update_sensor_line();
			}
		}}, timeout);
	}
	
	void btDisconnect() {
		bt_hrt.disconnect();
		// All Bluetooth device fields are cleared before preferences are written, so the device is
		// not saved for reconnection.
		bt_device_name= ""; bt_connect_name= ""; bt_connect_address= "";
		bt_battery_status = "";
		write_preferences( true );
	}
}
