/*
 * Shows one podcast episode from a playlist and drives its playback and offline caching. onStart
 * picks the track, from the saved index or else the launch intent's "TRACK_INDEX" extra. It then
 * binds AudioService and AudioCacheService and registers three local broadcast receivers, all of
 * which onStop releases. loadTrack fills the text views, then brings buttons, seek bar and menus
 * in line with whichever services are bound. Clicks, the context menu and the options menu reach
 * the services through the bound instance or through action intents. Each receiver reacts only to
 * messages for the shown episode's URL or track.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast28689_Episode extends AndromoActivity {
	/**
	 * One static helper shared by every instance of this screen. It is read only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	/**
	 * When false, onCreateOptionsMenu removes the share entry. When true, the entry shows as an
	 * always-visible action with a share icon.
	 */
	private boolean shareEnabled = false;
	/**
	 * Static, so it holds one value for all instances and starts as false. It gates the download,
	 * cancel and delete options items in onPrepareOptionsMenu, and the two download entries of the
	 * context menu.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Index into playlist of the shown episode, with -1 meaning no track loaded yet. loadTrack
	 * sets it only after getItem returns an item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Comes from Podcast28689_PlaylistManager.getCurrentPlaylist. It is replaced by the service's
	 * own instance when audioConnection finds that both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * These view references are looked up lazily by their setters. onStop drops statusText and
	 * seekBar so that the next use looks them up again.
	 */
	private TextView statusText;
	private TextView timeCurrent;
	private TextView timeTotal;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Set in onCreateOptionsMenu and null until the menu has been built. Every method that touches
	 * them checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private AudioService audioService;
	/**
	 * bindRequested is set as soon as bindService is called, while audioBound waits until
	 * onServiceConnected yields a non-null service. onStart binds only when both are false. onStop
	 * unbinds when either one is set.
	 */
	private boolean audioBound;
	private boolean bindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Same pairing as audioBound and bindRequested, but for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Flipped on every run of blinkTimer's runnable to alternate the current-time view between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Re-read from PodcastPreferences on every onStart. It decides, in playTrack, whether an
	 * uncached remote episode streams or is downloaded first.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Posts the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and for the time, status, track and date text.
	 * applyThemeColor overwrites it once a toolbar text color is known.
	 */
	private int themeColor = -536870913;
	/**
	 * The two listeners are kept as fields because updatePlayButtons swaps them on buttonsView, so
	 * that a click on the whole button area toggles play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener( );

	private PauseClickListener pauseClickListener = new PauseClickListener( );

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers through it and assumes it is
		// non-null.
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
		this.setToolbarTitle( R.string.Podcast28689_activity_title );
		// The music_controls stub is replaced by the episode_controls layout. With NO_ID the
		// inflated root keeps the id it has in that layout, so the play, pause and buttons lookups
		// below find the inflated controls.
		ViewStub stub = ( ViewStub ) this.findViewById( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.episode_controls );
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate(  );
			if ( inflated == null ) {
				stub.setVisibility( View.GONE );
			}
		}

		// Lookups are null-checked because the controls exist only after a successful inflation.
		if ( this.playButton == null ) {
			this.playButton = ( ImageButton ) this.findViewById( R.id.play );
		}

		if ( this.playButton != null ) {
			this.playButton.setOnClickListener( this.playClickListener );
			// Registering the play and pause buttons and the button area routes their long presses
			// to onCreateContextMenu.
			this.registerForContextMenu( this.playButton );
		}

		if ( this.pauseButton == null ) {
			this.pauseButton = ( ImageButton ) this.findViewById( R.id.pause );
		}

		if ( this.pauseButton != null ) {
			this.pauseButton.setOnClickListener( this.pauseClickListener );
			this.registerForContextMenu( this.pauseButton );
		}

		if ( this.buttonsView == null ) {
			this.buttonsView = this.findViewById( R.id.buttons );
		}

		if ( this.buttonsView != null ) {
			this.registerForContextMenu( this.buttonsView );
		}

		// Restores the index written by onSaveInstanceState. onStart prefers a non-negative
		// trackIndex over the intent extra, so a recreated screen keeps the episode it was
		// showing.
		if ( savedInstanceState != null ) {
			this.trackIndex = savedInstanceState.getInt( "Track" );
			if ( this.playlist != null && this.trackIndex != -1 ) {
				this.loadTrack( this.trackIndex );
			}
		}

		if ( this.playlist != null && this.trackIndex == -1 ) {
			Intent intent = this.getIntent();
			if ( intent != null ) {
				int newTrackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
				this.playlist = Podcast28689_PlaylistManager.getCurrentPlaylist();
				this.loadTrack( newTrackIndex );
			}
		}

		AdHelper.loadAd( this, ( LinearLayout ) this.findViewById( R.id.contentAdLayout ) );
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
		// Passing -1 asks applyThemeColor to resolve the text color from the toolbar theme
		// attribute.
		this.applyThemeColor( -1 );
	}

	/**
	 * A textColor of -1 means "resolve from the theme". If R.attr.toolbar_theme resolves to 0,
	 * themeColor keeps its previous value. Any other value is taken as the color directly. The
	 * views are looked up on each call rather than cached, so the method also works before the
	 * lazy fields are filled.
	 */
	private void applyThemeColor( int textColor ) {
		if ( textColor == -1 ) {
			int toolbarTheme = ThemeUtils.resolveThemeAttribute( this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 ) {
				textColor = ThemeUtils.getTextColor( ThemeUtils.resolveThemeStyle( this, toolbarTheme ) );
				this.themeColor = textColor;
			}
		} else {
			this.themeColor = textColor;
		}

		ImageView _playButton = ( ImageView ) this.findViewById( R.id.play );
		if ( _playButton != null ) {
			// SRC_IN keeps the icon's shape and replaces its pixels with themeColor, so the icons
			// match the text color.
			_playButton.setColorFilter( this.themeColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView _pauseButton = ( ImageView ) this.findViewById( R.id.pause );
		if ( _pauseButton != null ) {
			_pauseButton.setColorFilter( this.themeColor, PorterDuff.Mode.SRC_IN );
		}

		TextView _timeCurrent = ( TextView ) this.findViewById( R.id.time_current );
		if ( _timeCurrent != null ) {
			_timeCurrent.setTextColor( this.themeColor );
		}

		TextView _statusText = ( TextView ) this.findViewById( R.id.status_text );
		if ( _statusText != null ) {
			_statusText.setTextColor( this.themeColor );
		}

		TextView _timeTotal = ( TextView ) this.findViewById( R.id.time_total );
		if ( _timeTotal != null ) {
			_timeTotal.setTextColor( this.themeColor );
		}

		TextView _trackText = ( TextView ) this.findViewById( R.id.track_text );
		if ( _trackText != null ) {
			_trackText.setTextColor( this.themeColor );
		}

		TextView _dateText = ( TextView ) this.findViewById( R.id.date_text );
		if ( _dateText != null ) {
			_dateText.setTextColor( this.themeColor );
		}

	}

	protected void setContentView() {
		this.setContentView( R.layout.audio_episode_main );
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Runs on every return to the foreground and redoes all the setup that onStop tore down:
	 * playlist, track, service bindings and receivers.
	 */
	public void onStart() {
		super.onStart();
		// The playlist is fetched only when none is held, so a playlist that the service
		// connection swapped in survives a stop and start.
		if ( this.playlist == null ) {
			this.playlist = Podcast28689_PlaylistManager.getCurrentPlaylist();
		}

		if ( this.playlist != null ) {
			int index;
			// A stored index wins over the intent extra. After the user has moved to another
			// track, coming back does not jump to the episode the screen was launched with.
			if ( this.trackIndex != -1 ) {
				index = this.trackIndex;
				this.loadTrack( index );
			} else {
				Intent intent = this.getIntent();
				if ( intent != null ) {
					index = intent.getIntExtra( "TRACK_INDEX", -1 );
					if ( index != -1 ) {
						this.loadTrack( index );
					}
				}
			}
		}

		// Re-read here so that a change made on the preferences screen, which is opened from the
		// options menu, takes effect when this screen resumes.
		this.playerMode = PodcastPreferences.getPlayMode( this );
		// bindRequested blocks a second bind between this call and onServiceConnected. The START
		// action intent doubles as the bind intent.
		if ( !this.audioBound && !this.bindRequested ) {
			this.bindRequested = true;
			Intent startIntent = new Intent( "ae.mivotro.AnashedSaadElGhamidi.audio.action.START", null, this.getApplicationContext(), AudioService.class );
			startIntent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2 );
			this.bindService( startIntent, this.audioConnection, Context.BIND_AUTO_CREATE );
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. BIND_IMPORTANT raises its priority while this screen holds the binding.
		if ( !this.cacheBound && !this.cacheBindRequested ) {
			this.cacheBindRequested = true;
			Intent cacheIntent = new Intent( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class );
			this.startService( cacheIntent );
			this.bindService( cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		} else if ( this.cacheBound && this.audioCacheService != null ) {
			this.audioCacheService.selectFile( "audio_cache.dat" );
			this.audioCacheService.preload( "Podcast28689_cache.dat" );
		}

		IntentFilter filter;
		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start registers exactly one instance.
		if ( this.audioServiceReceiver == null ) {
			filter = new IntentFilter( "ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			this.audioServiceReceiver = new AudioServiceReceiver();
			this.broadcastManager.registerReceiver( this.audioServiceReceiver, filter );
		}

		if ( this.fileDownloaderReceiver == null ) {
			filter = new IntentFilter( "ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			this.broadcastManager.registerReceiver( this.fileDownloaderReceiver, filter );
		}

		if ( this.audioCacheServiceReceiver == null ) {
			filter = new IntentFilter( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED" );
			filter.addAction( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADING" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver( this.audioCacheServiceReceiver, filter );
		}

		// Until audioService connects this does nothing. audioConnection calls it again once the
		// service is available.
		this.updateSeekBar();
	}

	/**
	 * An index with no item in the playlist, including -1, changes nothing at all, trackIndex
	 * included. Otherwise the method fills the title, "x of y", date and description views,
	 * restores the saved seek position and duration, and refreshes the go-to item, download menus
	 * and play buttons from whatever services are bound.
	 */
	private void loadTrack( final int newTrackIndex ) {
		if ( this.playlist != null ) {
			AudioItem item = this.playlist.getItem( newTrackIndex );
			if ( item != null ) {
				this.trackIndex = newTrackIndex;
				String title = item.title;
				String description = item.description;
				String artistInfo = "";
				String dateInfo = "";
				String trackText = "";
				Date date;
				Date currentDate;
				// A parsed date is shown as an abbreviated span relative to now, at minute
				// resolution. A date string that DateParser cannot read is shown as it stands. An
				// empty or null date hides the date view further down.
				if ( item.date != null && item.date.length() > 0 ) {
					date = DateParser.parse( item.date );
					currentDate = new Date();
					if ( date != null ) {
						dateInfo = DateUtils.getRelativeTimeSpanString( date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
					} else {
						dateInfo = item.date;
					}
				}

				TextView _episodeText = ( TextView ) this.findViewById( R.id.title_text );
				if ( _episodeText != null ) {
					_episodeText.setText( title );
				}

				TextView trackInfo = ( TextView ) this.findViewById( R.id.track_text );
				if ( this.trackIndex != -1 && this.playlist != null ) {
					// The position is shown 1-based. For trackIndex 0 in a 12-item playlist,
					// x_of_y receives the arguments 1 and 12.
					trackText = this.getString( R.string.x_of_y, this.trackIndex + 1, this.playlist.size() );
					if ( trackInfo != null ) {
						trackInfo.setText( trackText );
						trackInfo.setVisibility( View.VISIBLE );
					}
				} else if ( trackInfo != null ) {
					trackInfo.setVisibility( View.GONE );
				}

				TextView _dateText = ( TextView ) this.findViewById( R.id.date_text );
				if ( dateInfo != null && dateInfo.length() > 0 ) {
					if ( _dateText != null ) {
						_dateText.setText( dateInfo );
						_dateText.setVisibility( View.VISIBLE );
					}
				} else if ( _dateText != null ) {
					_dateText.setVisibility( View.GONE );
				}

				TextView _descriptionText = ( TextView ) this.findViewById( R.id.description_text );
				if ( _descriptionText != null ) {
					// Only a null description falls back to no_description. An empty string is
					// shown as empty text.
					_descriptionText.setText( description == null ? this.getString( R.string.no_description ) : description );
				}

				TextView _artistHeading = ( TextView ) this.findViewById( R.id.artist_heading );
				View _artistLine = this.findViewById( R.id.artist_line );
				TextView _artistText = ( TextView ) this.findViewById( R.id.artist_text );
				if ( artistInfo.length() > 0 ) {
					if ( _artistHeading != null ) {
						_artistHeading.setVisibility( View.VISIBLE );
					}

					if ( _artistLine != null ) {
						_artistLine.setVisibility( View.VISIBLE );
					}

					if ( _artistText != null ) {
						_artistText.setText( artistInfo );
						_artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( _artistHeading != null ) {
						_artistHeading.setVisibility( View.GONE );
					}

					if ( _artistLine != null ) {
						_artistLine.setVisibility( View.GONE );
					}

					if ( _artistText != null ) {
						_artistText.setVisibility( View.GONE );
					}
				}

				// The status line comes from the cache service when it is bound. The download bar
				// is hidden unless the cache reports DOWNLOADING for this URL, and
				// getDownloadStatus yields NONE when the service is unbound, so the bar is hidden
				// then.
				this.updateStatusFromCache( item.url );
				if ( this.getDownloadStatus( item.url ) != CacheItem.CacheState.DOWNLOADING ) {
					this.hideDownloadProgress();
				}

				// The seek bar is then scaled to the item's duration times 1000. A 90-second
				// episode gives a max of 90000, the same scale that updateSeekBar later takes from
				// audioService.getDuration. Items with no positive duration keep the previous
				// total time and max.
				this.restoreProgress( item.url );
				if ( item.durationSeconds > 0 ) {
					this.setTotalTime( TimeFormatter.formatDuration( item.durationSeconds ) );
					if ( this.getSeekBar() != null ) {
						this.seekBar.setMax( item.durationSeconds * 1000 );
					}
				}

				this.updateGotoItem();
				this.updateMenuItems();
				// Brings the play and pause buttons and the status line into agreement with the
				// service's current state, if one is bound.
				this.syncWithService();
				this.getActivityTitleForAnalytics();
			}
		}
	}

	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString( R.string.Podcast28689_activity_title );
	}

	/**
	 * Yields NONE while the cache service is unbound, which callers treat as "not downloading".
	 */
	private CacheItem.CacheState getDownloadStatus( String url ) {
		return this.audioCacheService != null ? this.audioCacheService.getStatus( url ) : CacheItem.CacheState.NONE;
	}

	private void hideDownloadProgress() {
		if ( this.downloadProgress == null ) {
			this.downloadProgress = ( ProgressBar ) this.findViewById( R.id.download_progress );
		}

		if ( this.downloadProgress != null ) {
			this.downloadProgress.setVisibility( View.GONE );
		}

	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label from
	 * getLabel.
	 */
	private void updateStatusText( CacheItem.CacheState status ) {
		if ( this.statusText == null ) {
			this.statusText = ( TextView ) this.findViewById( R.id.status_text );
		}

		if ( this.statusText != null ) {
			if ( status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY ) {
				this.statusText.setText( status.getLabel( this ) );
			} else {
				this.statusText.setText( "" );
			}
		}

	}

	/**
	 * Prefers whatever state the cache records for the URL and uses fallback only when that state
	 * is NONE or no cache service is bound. For example, a cached episode that is playing shows
	 * the DOWNLOADED label instead of the PLAYING fallback.
	 */
	private CacheItem.CacheState resolveCacheStatus( String url, CacheItem.CacheState fallback ) {
		CacheItem.CacheState status = this.audioCacheService != null ? this.audioCacheService.getStatus( url ) : CacheItem.CacheState.NONE;
		return status != CacheItem.CacheState.NONE ? status : fallback;
	}

	/**
	 * Leaves the status line untouched while the cache service is unbound.
	 */
	private void updateStatusFromCache( String url ) {
		if ( this.audioCacheService != null ) {
			CacheItem.CacheState status = this.audioCacheService.getStatus( url );
			this.updateStatusText( status );
		}

	}

	/**
	 * Needs a playlist and a valid trackIndex, and hands the playlist to the service first when it
	 * is bound. Local and asset items play at once. A remote item plays from cache if available;
	 * otherwise it streams in STREAM mode, or starts a download that plays when finished. Without
	 * a cache service, a remote item only shows a toast.
	 */
	private void playTrack( PlayMode playMode ) {
		if ( this.playlist != null && this.playlist.isValidIndex( this.trackIndex ) ) {
			if ( this.audioService != null ) {
				this.audioService.setPlaylist( this.playlist );
				this.audioService.playerType = 2;
				this.audioService.setClientActive( true );
			}

			Intent intent;
			int seekPosition;
			CacheItem.CacheState status;
			AudioItem item = this.playlist.getItem( this.trackIndex );
			if ( item != null ) {
				// Local and asset items start at once. Any other item that is a live stream or
				// not remote returns without playing.
				if ( !item.isLocal() && !item.isAsset() ) {
					if ( item.type.isLiveStream() || !item.isRemote() ) {
						return;
					}
				}
				else {
					// The PLAY intent carries the seek bar position, so playback starts where the
					// bar shows. The same position is saved to the cache as the item's progress.
					intent = new Intent( "ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class );
					intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", this.trackIndex );
					intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2 );
					seekPosition = this.getSeekPosition();
					intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition );
					if ( this.audioCacheService != null ) {
						this.audioCacheService.onProgress( item.url, seekPosition );
					}
					status = CacheItem.CacheState.PLAYING;
					this.updateStatusText( status );
					this.startPlaybackService( intent );
					return;
				}
			}
			else {
				return;
			}

			if ( this.audioCacheService != null ) {
				if ( this.audioCacheService.isAvailable( item.url ) ) {
					intent = new Intent( "ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class );
					intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", this.trackIndex );
					intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2 );
					seekPosition = this.getSeekPosition();
					intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition );
					this.audioCacheService.onProgress( item.url, seekPosition );
					status = CacheItem.CacheState.PLAYING;
					// A cached file still counts as STREAMING while the service is already
					// streaming this very URL.
					if ( this.audioService != null && this.isCurrentFile( this.audioService.getCurrentItem().url ) && this.audioService.isStreaming() ) {
						status = CacheItem.CacheState.STREAMING;
					}

					this.updateStatusText( status );
					this.startPlaybackService( intent );
				}
				else {
					// In STREAM mode an uncached remote item plays straight from its URL. The
					// status reads PLAYING instead when the service already plays this URL from a
					// local file.
					if ( playMode == PlayMode.STREAM ) {
						intent = new Intent( "ae.mivotro.AnashedSaadElGhamidi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class );
						intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", this.trackIndex );
						intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 2 );
						seekPosition = this.getSeekPosition();
						intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_TO", seekPosition );
						this.audioCacheService.onProgress( item.url, seekPosition );
						status = CacheItem.CacheState.STREAMING;
						if ( this.audioService != null && this.isCurrentFile( this.audioService.getCurrentItem().url ) && this.audioService.isPlayingLocal() ) {
							status = CacheItem.CacheState.PLAYING;
						}

						this.updateStatusText( status );
						this.startPlaybackService( intent );
						return;
					}

					// Outside STREAM mode the episode is downloaded first. isDownloadable is false
					// while the URL is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and in that
					// case playTrack does nothing.
					if ( this.isDownloadable( item.url ) ) {
						String url = item.url;
						if ( url != null && url.length() > 0 ) {
							if ( CachePrefs.isExternalStorageAvailable() ) {
								this.audioCacheService.onProgress( item.url, this.getSeekPosition() );
								// Hands over the play PendingIntent, so the track plays once downloaded. A
								// refused start shows a toast and changes nothing else.
								boolean started = this.audioCacheService.startDownload( url, false, true, Podcast28689.buildPlayPendingIntent( this, this.playlist, this.trackIndex, item.title, RequestCodes.next() ) );
								if ( !started ) {
									Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
								}
							} else {
								Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
							}
						}

						return;
					}
				}
			} else {
				Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
			}

		}
	}

	/**
	 * Acts only when the bound service holds this playlist at the shown index. The cache is marked
	 * PAUSED before the PAUSE action is sent, so the cache status is already PAUSED by the time
	 * the service's state broadcast arrives.
	 */
	private void pausePlayback() {
		if ( this.audioService != null && this.playlist != null ) {
			boolean isCurrent = this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.audioService.currentTrackIndex == this.trackIndex;
			if ( isCurrent ) {
				if ( this.audioCacheService != null ) {
					this.audioCacheService.setStatus( this.getCurrentFile(), CacheItem.CacheState.PAUSED );
				}

				Intent intent = new Intent( "ae.mivotro.AnashedSaadElGhamidi.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class );
				this.startService( intent );
			}
		}

	}

	private SeekBar getSeekBar() {
		if ( this.seekBar == null ) {
			this.seekBar = ( SeekBar ) this.findViewById( R.id.seekbar );
		}

		return this.seekBar;
	}

	/**
	 * startService keeps the player running after this screen unbinds. If no binding exists yet,
	 * the same intent is used to bind and the connection callback refreshes the seek bar. If a
	 * binding exists, the bar is refreshed now.
	 */
	private void startPlaybackService( Intent intent ) {
		this.startService( intent );
		if ( !this.audioBound ) {
			this.bindRequested = true;
			this.bindService( intent, this.audioConnection, Context.BIND_AUTO_CREATE );
		} else {
			this.updateSeekBar();
		}

	}

	/**
	 * Returns 0 when the layout has no seek bar, which makes playback start from the beginning.
	 */
	private int getSeekPosition() {
		SeekBar _seekBar = this.getSeekBar();
		return _seekBar != null ? _seekBar.getProgress() : 0;
	}

	/**
	 * Yields "" when there is no playlist or no item at trackIndex. The receivers require a
	 * non-empty URL before comparing, so nothing matches while no episode is shown.
	 */
	private String getCurrentFile() {
		if ( this.playlist != null ) {
			AudioItem item = this.playlist.getItem( this.trackIndex );
			if ( item != null ) {
				return item.url;
			}
		}

		return "";
	}

	private void setCurrentTime( String text ) {
		if ( this.timeCurrent == null ) {
			this.timeCurrent = ( TextView ) this.findViewById( R.id.time_current );
		}

		if ( this.timeCurrent != null ) {
			this.timeCurrent.setText( text );
		}

	}

	/**
	 * Stops blinking once the current-time view exists, and shows it steadily.
	 */
	private void stopBlinking() {
		if ( this.blinkTimer != null && this.timeCurrent != null ) {
			this.blinkTimer.stop();
			this.timeCurrent.setVisibility( View.VISIBLE );
		}

	}

	/**
	 * blinkTimer's runnable flips the current-time view's visibility on each run. stopBlinking
	 * ends that and shows the view steadily again.
	 */
	private void startBlinking() {
		if ( this.blinkTimer != null ) {
			this.blinkTimer.start();
		}

	}

	/**
	 * Shows free text such as "buffering", download byte counts or error messages, unlike
	 * updateStatusText, which shows a state label.
	 */
	private void setStatusMessage( String message ) {
		if ( this.statusText == null ) {
			this.statusText = ( TextView ) this.findViewById( R.id.status_text );
		}

		if ( this.statusText != null ) {
			this.statusText.setText( message );
		}

	}

	private void setTotalTime( String text ) {
		if ( this.timeTotal == null ) {
			this.timeTotal = ( TextView ) this.findViewById( R.id.time_total );
		}

		if ( this.timeTotal != null ) {
			this.timeTotal.setText( text );
		}

	}

	/**
	 * Mirrors the state of an already bound service onto the buttons, seek bar, blinking and
	 * status line. It repeats the branches of AudioServiceReceiver's STATE_CHANGED handling, so
	 * the two should change together.
	 */
	private void syncWithService() {
		if ( this.audioService != null ) {
			this.updatePlayButtons( this.audioService.isPlaying() );
			AudioService.PlaybackState state = this.audioService.getState();
			if ( state == AudioService.PlaybackState.Playing ) {
				this.updateSeekBar();
				this.stopBlinking();
				this.updateStatusText( this.resolveCacheStatus( this.getCurrentFile(), CacheItem.CacheState.PLAYING ) );
			} else if ( state == AudioService.PlaybackState.Paused ) {
				this.startBlinking();
				this.updateStatusText( CacheItem.CacheState.PAUSED );
			} else if ( state == AudioService.PlaybackState.Stopped ) {
				this.resetProgress();
				this.stopBlinking();
				this.updateStatusText( this.resolveCacheStatus( this.getCurrentFile(), CacheItem.CacheState.STOPPED ) );
			} else if ( state == AudioService.PlaybackState.Preparing ) {
				this.stopBlinking();
				if ( this.playlist != null ) {
					AudioItem item = this.playlist.getItem( this.trackIndex );
					if ( item != null && item.isRemote() && ( this.audioCacheService == null || !this.audioCacheService.isAvailable( item.url ) ) ) {
						this.setStatusMessage( this.getString( R.string.buffering ) );
					}
				}
			}
		}
	}

	/**
	 * The seek bar is looked up again on every call, and nothing happens until audioService is
	 * bound. When the service is prepared on this playlist and index, the bar follows its live
	 * duration and position. Otherwise it shows the resume position the cache stored for the URL.
	 */
	private void updateSeekBar() {
		this.seekBar = ( SeekBar ) this.findViewById( R.id.seekbar );
		if ( this.seekBar != null && this.audioService != null ) {
			boolean samePlaylist = this.playlist != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
			boolean serviceAttached = samePlaylist && this.audioService.currentTrackIndex == this.trackIndex;

			if ( this.audioService.isPrepared() && serviceAttached ) {
				this.seekBar.setMax( this.audioService.getDuration() );
				int seekPosition = this.audioService.getPosition();
				if ( seekPosition > 0 ) {
					this.seekBar.setProgress( seekPosition );
					this.setCurrentTime( TimeFormatter.formatTime( seekPosition ) );
				} else {
					this.seekBar.setProgress( 0 );
					this.setCurrentTime( "0:00" );
				}

				int totalDuration = this.audioService.getDuration();
				this.setTotalTime( totalDuration > 0 ? TimeFormatter.formatTime( totalDuration ) : "0:00" );
				// progressUpdater reposts itself every second for as long as the service keeps
				// playing.
				if ( this.audioService.isPlaying() ) {
					this.seekBar.postDelayed( this.progressUpdater, 1000L );
				}
			} else {
				AudioItem item = null;
				if ( this.playlist != null ) {
					item = this.playlist.getItem( this.trackIndex );
				}

				if ( this.audioCacheService != null && item != null ) {
					int seekPosition = this.audioCacheService.getProgress( item.url );
					if ( seekPosition > 0 ) {
						this.seekBar.setProgress( seekPosition );
						this.setCurrentTime( TimeFormatter.formatTime( seekPosition ) );
					} else {
						this.seekBar.setProgress( 0 );
						this.setCurrentTime( "0:00" );
					}
				} else {
					// Without a cache service or an item, only the bar is reset and the
					// current-time text keeps its previous value.
					this.seekBar.setProgress( 0 );
				}
			}

			// The listener is reinstalled on every call. Only user drags are handled: the service
			// seeks only when it is on this track, while the position is always stored in the
			// cache and shown. A later playTrack then starts from it through getSeekPosition.
			this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch( SeekBar seekBar ) {
				}

				public void onStopTrackingTouch( SeekBar seekBar ) {
				}

				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
					if ( fromUser && Podcast28689_Episode.this.audioService != null ) {
						boolean samePlaylist = Podcast28689_Episode.this.playlist != null && Podcast28689_Episode.this.playlist.isSamePlaylist( Podcast28689_Episode.this.audioService.getPlaylist() );
						if ( samePlaylist && Podcast28689_Episode.this.audioService.currentTrackIndex == Podcast28689_Episode.this.trackIndex ) {
							Podcast28689_Episode.this.audioService.seekTo( progress );
						}

						Podcast28689_Episode.this.setCurrentTime( TimeFormatter.formatTime( progress ) );
						if ( Podcast28689_Episode.this.audioCacheService != null ) {
							Podcast28689_Episode.this.audioCacheService.onProgress( Podcast28689_Episode.this.getCurrentFile(), progress );
						}
					}

				}
			} );
			// The pause button shows only when the service is playing this exact track, not some
			// other track of the playlist.
			this.updatePlayButtons( this.audioService.isPlaying() && serviceAttached );
		}

	}

	private void resetProgress() {
		if ( this.seekBar == null ) {
			this.seekBar = ( SeekBar ) this.findViewById( R.id.seekbar );
		}

		if ( this.seekBar != null ) {
			this.seekBar.setProgress( 0 );
		}

		this.setCurrentTime( "0:00" );
	}

	/**
	 * Exactly one of play and pause is visible. The button area's click listener is swapped to
	 * match, so tapping it does the visible action.
	 */
	private void updatePlayButtons( boolean isPlaying ) {
		if ( this.playButton == null ) {
			this.playButton = ( ImageButton ) this.findViewById( R.id.play );
		}

		if ( this.pauseButton == null ) {
			this.pauseButton = ( ImageButton ) this.findViewById( R.id.pause );
		}

		if ( this.buttonsView == null ) {
			this.buttonsView = this.findViewById( R.id.buttons );
		}

		if ( this.buttonsView != null ) {
			this.buttonsView.setOnClickListener( isPlaying ? this.pauseClickListener : this.playClickListener );
		}

		if ( this.playButton != null ) {
			this.playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
		}

		if ( this.pauseButton != null ) {
			this.pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
		}

	}

	/**
	 * False while the cache service is unbound, so no download is started or offered without it.
	 */
	private boolean isDownloadable( String url ) {
		boolean isDownloadable = false;
		if ( this.audioCacheService != null ) {
			CacheItem.CacheState status = this.audioCacheService.getStatus( url );
			isDownloadable = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
		}

		return isDownloadable;
	}

	/**
	 * A null or empty URL never counts as the current file, even when getCurrentFile also yields
	 * "".
	 */
	private boolean isCurrentFile( String url ) {
		String currentFile = this.getCurrentFile();
		return url != null && url.length() > 0 && url.equals( currentFile );
	}

	/**
	 * Invalidates the options menu only when a visibility actually changes. The invalidation
	 * reruns onPrepareOptionsMenu, whose rules also check downloadsEnabled and count a queued
	 * download as cancellable, so that method sets the visibility that is finally shown.
	 */
	private void updateMenuItems() {
		String currentFile;
		boolean menuUpdated = false;
		boolean downloadAvailable;
		if ( this.audioCacheService != null && this.playlist != null ) {
			currentFile = this.getCurrentFile();
			AudioItem item = this.playlist.getItem( this.trackIndex );
			downloadAvailable = item != null && item.isRemote() && !this.audioCacheService.isAvailable( currentFile );
			if ( this.downloadItem != null ) {
				boolean isVisible = this.downloadItem.isVisible();
				boolean toVisible = downloadAvailable && this.isDownloadable( currentFile );
				if ( isVisible != toVisible ) {
					this.downloadItem.setVisible( toVisible );
					menuUpdated = true;
				}
			}

			if ( this.cancelDownloadItem != null ) {
				boolean isVisible = this.cancelDownloadItem.isVisible();
				boolean toVisible = downloadAvailable && this.isDownloading( currentFile );
				if ( isVisible != toVisible ) {
					this.cancelDownloadItem.setVisible( toVisible );
					menuUpdated = true;
				}
			}

			if ( this.deleteItem != null ) {
				boolean isVisible = this.deleteItem.isVisible();
				boolean toVisible = item != null && item.isRemote() && this.audioCacheService.isAvailable( this.getCurrentFile() );
				if ( isVisible != toVisible ) {
					this.deleteItem.setVisible( toVisible );
					menuUpdated = true;
				}
			}
		} else {
			if ( this.downloadItem != null && this.downloadItem.isVisible() ) {
				this.downloadItem.setVisible( false );
				menuUpdated = true;
			}

			if ( this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible() ) {
				this.cancelDownloadItem.setVisible( false );
				menuUpdated = true;
			}

			if ( this.deleteItem != null && this.deleteItem.isVisible() ) {
				this.deleteItem.setVisible( false );
				menuUpdated = true;
			}
		}

		if ( menuUpdated ) {
			this.supportInvalidateOptionsMenu();
		}
	}

	private boolean isDownloading( String url ) {
		boolean isDownloading = false;
		if ( this.audioCacheService != null ) {
			isDownloading = this.audioCacheService.getStatus( url ) == CacheItem.CacheState.DOWNLOADING;
		}

		return isDownloading;
	}

	private boolean isQueuedOrDownloading( String url ) {
		boolean isDownloading = false;
		if ( this.audioCacheService != null ) {
			CacheItem.CacheState status = this.audioCacheService.getStatus( url );
			isDownloading = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
		}

		return isDownloading;
	}

	/**
	 * True whenever the service holds this playlist at the shown index, whether it is playing,
	 * paused or stopped. Callers check isPlaying or isPaused separately.
	 */
	private boolean isPlayingCurrentTrack() {
		boolean isPlayingCurrentTrack = false;
		if ( this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.audioService.currentTrackIndex == this.trackIndex ) {
			isPlayingCurrentTrack = true;
		}

		return isPlayingCurrentTrack;
	}

	/**
	 * True whenever the bound service holds the same playlist, whatever its state or track.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
	}

	/**
	 * Compares against the playlist's own current index, which can differ from the service's
	 * currentTrackIndex.
	 */
	private boolean isCurrentTrack() {
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
	}

	/**
	 * The go-to item is offered when the service holds this playlist but the playlist's current
	 * index is a different episode from the one shown.
	 */
	private void updateGotoItem() {
		if ( this.gotoCurrentTrackItem != null ) {
			boolean isVisible = this.gotoCurrentTrackItem.isVisible();
			boolean showGotoCurrentTrackItem = this.audioService != null && this.trackIndex != -1 && this.isPlaylistPlaying() && !this.isCurrentTrack();
			if ( isVisible != showGotoCurrentTrackItem ) {
				this.gotoCurrentTrackItem.setVisible( showGotoCurrentTrackItem );
				this.supportInvalidateOptionsMenu();
			}
		}

	}

	/**
	 * A background of -1 leaves the control and header backgrounds unchanged. textColor goes to
	 * applyThemeColor, where -1 means the theme color is resolved instead.
	 */
	protected void onToolbarSwatchReady( int backgroundColor, int textColor ) {
		if ( backgroundColor != -1 ) {
			this.toolbarColor = backgroundColor;
			LinearLayout _musicControls = ( LinearLayout ) this.findViewById( R.id.music_controls );
			if ( _musicControls != null ) {
				_musicControls.setBackgroundColor( this.toolbarColor );
			}

			LinearLayout _episodeHeader = ( LinearLayout ) this.findViewById( R.id.episode_header );
			if ( _episodeHeader != null ) {
				_episodeHeader.setBackgroundColor( this.toolbarColor );
			}
		}

		this.applyThemeColor( textColor );
	}

	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate( R.menu.podcast_episode_options_menu, menu );
		// The menu items are kept so that updateMenuItems and updateGotoItem can change their
		// visibility without rebuilding the menu.
		this.gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
		this.downloadItem = menu.findItem( R.id.download );
		this.cancelDownloadItem = menu.findItem( R.id.cancel_download );
		this.deleteItem = menu.findItem( R.id.delete );
		if ( this.shareEnabled ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				item.setIcon( R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem( R.id.share );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	/**
	 * Skips ids that are already present, because the branches of onCreateContextMenu can add the
	 * same pause or stop id more than once.
	 */
	private static void addMenuItem( ContextMenu contextMenu, int itemId, int labelId ) {
		if ( contextMenu.findItem( itemId ) == null ) {
			contextMenu.add( Menu.NONE, itemId, Menu.NONE, labelId );
		}

	}

	/**
	 * Go-to shows when the service holds this playlist and the playlist has a current index other
	 * than the shown one. Download shows for an uncached, downloadable remote item, cancel for one
	 * that is queued or downloading, and delete for a cached remote item. Without
	 * downloadsEnabled, a bound cache service and a playlist, all three stay hidden.
	 */
	public boolean onPrepareOptionsMenu( Menu menu ) {
		if ( this.gotoCurrentTrackItem != null ) {
			if ( this.playlist != null && this.audioService != null ) {
				boolean samePlaylist = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
				int currentTrackIndex = this.playlist.getCurrentIndex();
				this.gotoCurrentTrackItem.setVisible( samePlaylist && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex );
			} else {
				this.gotoCurrentTrackItem.setVisible( false );
			}
		}

		if ( downloadsEnabled && this.audioCacheService != null && this.playlist != null ) {
			String currentFile = this.getCurrentFile();
			AudioItem item = this.playlist.getItem( this.trackIndex );
			boolean downloadAvailable = item != null && item.isRemote() && !this.audioCacheService.isAvailable( currentFile );
			if ( this.downloadItem != null ) {
				this.downloadItem.setVisible( downloadAvailable && this.isDownloadable( currentFile ) );
			}

			if ( this.cancelDownloadItem != null ) {
				this.cancelDownloadItem.setVisible( downloadAvailable && this.isQueuedOrDownloading( currentFile ) );
			}

			if ( this.deleteItem != null ) {
				this.deleteItem.setVisible( item != null && item.isRemote() && this.audioCacheService.isAvailable( this.getCurrentFile() ) );
			}
		} else {
			if ( this.downloadItem != null ) {
				this.downloadItem.setVisible( false );
			}

			if ( this.cancelDownloadItem != null ) {
				this.cancelDownloadItem.setVisible( false );
			}

			if ( this.deleteItem != null ) {
				this.deleteItem.setVisible( false );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Nothing beyond the header is added unless the cache service is bound and a playlist is
	 * loaded. The ids 11 to 19 added here are handled in onContextItemSelected.
	 */
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, v, menuInfo );
		if ( menu != null ) {
			menu.setHeaderTitle( R.string.audio_context_menu_title );
			CacheItem.CacheState status;
			AudioItem item;
			if ( this.audioCacheService != null && this.playlist != null ) {
				item = this.playlist.getItem( this.trackIndex );
				// Local, invalid and already cached items get play, pause and stop entries.
				// Uncached remote items get the download, cancel and stream entries instead.
				if ( item == null || !item.isRemote() || this.audioCacheService.isAvailable( this.getCurrentFile() ) ) {
					if ( this.audioService == null ) {
						if ( !this.isPlayingCurrentTrack() || !this.audioService.isPlaying() ) {
							addMenuItem( menu, 15, R.string.audio_context_menu_play );
						}
					} else {
						if ( !this.isPlayingCurrentTrack() || !this.audioService.isPlaying() ) {
							addMenuItem( menu, 15, R.string.audio_context_menu_play );
						}

						if ( this.isPlayingCurrentTrack() && this.audioService.isPlaying() ) {
							addMenuItem( menu, 16, R.string.audio_context_menu_pause );
						}

						if ( this.isPlayingCurrentTrack() && ( this.audioService.isPlaying() || this.audioService.isPaused() ) ) {
							addMenuItem( menu, 17, R.string.audio_context_menu_stop );
						}
					}
				} else {
					if ( downloadsEnabled && this.isDownloadable( this.getCurrentFile() ) ) {
						addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
						addMenuItem( menu, 12, R.string.audio_context_menu_download );
					}

					if ( this.isQueuedOrDownloading( this.getCurrentFile() ) ) {
						addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );
					}

					boolean canStream = false;
					String url = this.getCurrentFile();
					if ( this.audioCacheService != null ) {
						status = this.audioCacheService.getStatus( url );
						// Streaming is offered only when the cache does not already record the URL
						// as streaming, downloading, downloaded, playing or paused.
						canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
					}

					if ( canStream ) {
						addMenuItem( menu, 14, R.string.audio_context_menu_stream );
					}

					if ( this.isPlayingCurrentTrack() && this.audioService.isPlaying() ) {
						addMenuItem( menu, 16, R.string.audio_context_menu_pause );
					}

					if ( this.isPlayingCurrentTrack() && ( this.audioService.isPlaying() || this.audioService.isPaused() ) ) {
						addMenuItem( menu, 17, R.string.audio_context_menu_stop );
					}
				}

				// Rewind appears once the bar has moved past 0, and delete appears once a cached
				// copy exists.
				if ( this.seekBar != null && this.seekBar.getProgress() > 0 ) {
					addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
				}

				if ( this.audioCacheService.isAvailable( this.getCurrentFile() ) ) {
					addMenuItem( menu, 19, R.string.audio_context_menu_delete );
				}
			}

		}
	}

	/**
	 * Cases that return true end here. Cases that break, which are 11 once a download was
	 * requested, 14 and 15, also run the analytics title call at the end.
	 */
	public boolean onContextItemSelected( MenuItem item ) {
		Intent intent;
		switch ( item.getItemId() ) {
			case 11: {
				AudioItem currentItem;
				if ( this.playlist != null ) {
					currentItem = this.playlist.getItem( this.trackIndex );
					if ( currentItem != null ) {
						int requestCode = RequestCodes.next();
						// The PendingIntent built for this track makes the finished download start
						// playback. Without a bound cache service, the same request is sent as a
						// DOWNLOAD action carrying the AUTOPLAY extras.
						PendingIntent autoplayIntent = Podcast28689.buildPlayPendingIntent( this, this.playlist, this.trackIndex, currentItem.title, requestCode );
						if ( this.audioCacheService != null ) {
							this.audioCacheService.startDownload( this.getCurrentFile(), false, true, autoplayIntent );
						} else {
							intent = new Intent( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", this.getCurrentFile() );
							intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", true );
							intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY_INTENT", autoplayIntent );
							this.startService( intent );
						}
						break;
					}
				}
				return true;
			}
			case 12: {
				if ( this.audioCacheService != null ) {
					this.audioCacheService.download( this.getCurrentFile(), false );
				} else {
					intent = new Intent( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", this.getCurrentFile() );
					intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false );
					this.startService( intent );
				}

				return true;
			}
			case 13: {
				if ( this.audioCacheService != null ) {
					this.audioCacheService.cancelDownload( this.getCurrentFile() );
				}
				return true;
			}
			case 14: {
				this.playTrack( PlayMode.STREAM );
				break;
			}
			case 15: {
				this.playTrack( this.playerMode );
				break;
			}
			case 16: {
				if ( this.isPlayingCurrentTrack() ) {
					this.pausePlayback();
				}
				return true;
			}
			case 17: {
				if ( this.isPlaylistPlaying() ) {
					intent = new Intent( "ae.mivotro.AnashedSaadElGhamidi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class );
					this.startService( intent );
				}
				return true;
			}
			// Rewinds the service to 0 and clears the stored progress of the playlist's current
			// item. The seek bar is reset only when the service is on the shown track.
			case 18: {
				if ( this.isPlaylistPlaying() ) {
					this.audioService.seekTo( 0 );
					AudioItem currentItem;
					if ( this.audioCacheService != null && this.playlist != null ) {
						currentItem = this.playlist.getCurrentItem();
						if ( currentItem != null ) {
							this.audioCacheService.onProgress( currentItem.url, 0 );
						}
					}

					if ( this.getSeekBar() != null && this.isPlayingCurrentTrack() ) {
						this.seekBar.setProgress( 0 );
						this.setCurrentTime( "0:00" );
					}
				}
				return true;
			}
			case 19: {
				if ( this.audioCacheService != null ) {
					this.audioCacheService.deleteCachedFile( this.getCurrentFile() );
				} else {
					intent = new Intent( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", this.getCurrentFile() );
					this.startService( intent );
				}
				return true;
			}
			default: {
				return super.onContextItemSelected( item );
			}
		}

		this.getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Preferences and share break out of the switch to start the built intent. Every other handled
	 * item returns true directly.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(this.getCurrentFile());
				}

				return true;
			case R.id.delete:
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCachedFile(this.getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", this.getCurrentFile());
					this.startService(deleteIntent);
				}

				return true;
			case R.id.download:
				if (this.audioCacheService != null) {
					this.audioCacheService.download(this.getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI", this.getCurrentFile());
					downloadIntent.putExtra("ae.mivotro.AnashedSaadElGhamidi.extra.AUTOPLAY", false);
					this.startService(downloadIntent);
				}

				return true;
			case R.id.goto_current_track:
				if (this.playlist != null) {
					int currentIndex = this.playlist.getCurrentIndex();
					if (currentIndex == -1) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					} else {
						this.loadTrack(currentIndex);
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;
			case R.id.preferences:
				// Returning from this screen runs onStart, which re-reads the play mode.
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.rewind:
				if (this.isPlaylistPlaying()) {
					this.audioService.seekTo(0);
					AudioItem currentItem;
					if (this.audioCacheService != null && this.playlist != null) {
						currentItem = this.playlist.getCurrentItem();
						if (currentItem != null) {
							this.audioCacheService.onProgress(currentItem.url, 0);
						}
					}

					if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}

				return true;
			case R.id.share:
				// The share text is the title, then artist, album and date in parentheses
				// joined by ", ", then a space and the URL. An example is "Ep 1 (A, <date>)
				// <url>". A date that does not parse is dropped, which leaves "()" when it was the
				// only extra. With a playlist but no item the text is empty; without a playlist
				// the screen title is used.
				String shareText = "";
				String title = this.getTitle().toString();
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if (audioItem != null) {
						title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							title = title + " (";
							if (hasArtist) {
								title = title + artist;
								if (hasAlbum) {
									title = title + ", " + album;
								}

								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										title = title + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title = title + album;
								if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										title = title + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date parsed = DateParser.parse(date);
								if (parsed != null) {
									title = title + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title = title + ")";
						}

						title = title + " ";
						shareText = title + audioItem.url;
					}
					title = shareText;
				}

				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				// listening_to wraps the composed text into the shared message.
				intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, title));
				break;
			case R.id.stop:
				if (this.isPlaylistPlaying()) {
					Intent stopIntent = new Intent("ae.mivotro.AnashedSaadElGhamidi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(stopIntent);
				}

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

		this.startActivity(intent);
		return true;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Parent screens come from the activity_000_classes string array resource.
	 */
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray( R.array.activity_000_classes );
	}

	protected boolean isParentReachable() {
		return helper.isReachable( this, "material" );
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * requestSave must run before the cache reference is nulled below, because the reference it
	 * receives is the live service. Unbinding on either flag also releases a bind that was
	 * requested but has not connected yet. Every receiver is unregistered and nulled, so onStart
	 * registers a fresh one.
	 */
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSave( this, this.audioCacheService );

		if ( this.audioBound || this.bindRequested ) {
			this.unbindService( this.audioConnection );
			this.audioBound = false;
			this.bindRequested = false;
			this.audioService = null;
		}

		if ( this.cacheBound || this.cacheBindRequested ) {
			this.unbindService( this.cacheConnection );
			this.cacheBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}

		if ( this.audioServiceReceiver != null ) {
			this.broadcastManager.unregisterReceiver( this.audioServiceReceiver );
			this.audioServiceReceiver = null;
		}

		if ( this.fileDownloaderReceiver != null ) {
			this.broadcastManager.unregisterReceiver( this.fileDownloaderReceiver );
			this.fileDownloaderReceiver = null;
		}

		if ( this.audioCacheServiceReceiver != null ) {
			this.broadcastManager.unregisterReceiver( this.audioCacheServiceReceiver );
			this.audioCacheServiceReceiver = null;
		}

		// Dropping these references makes the next access look the views up again.
		this.statusText = null;
		this.seekBar = null;
	}

	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// onCreate reads this value back under the key "Track".
		outState.putInt( "Track", this.trackIndex );
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses this screen for a new episode request. setIntent makes later getIntent calls see this
	 * intent, the playlist is replaced only when the manager has one, and a missing "TRACK_INDEX"
	 * extra leaves the shown track alone.
	 */
	public void onNewIntent( Intent intent ) {
		if ( intent != null ) {
			this.setIntent( intent );
			Playlist intentPlaylist = Podcast28689_PlaylistManager.getCurrentPlaylist();
			if ( intentPlaylist != null ) {
				this.playlist = intentPlaylist;
			}

			int intentTrackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
			if ( intentTrackIndex != -1 ) {
				this.loadTrack( intentTrackIndex );
			}
		}

	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd( this, ( LinearLayout ) this.findViewById( R.id.contentAdLayout ) );
	}

	final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener(  ) {
		}

		/**
		 * The play mode is read at click time, so it follows the preference that onStart loaded
		 * last.
		 */
		public final void onClick( View v ) {
			Podcast28689_Episode.this.playTrack( Podcast28689_Episode.this.playerMode );
			Podcast28689_Episode.this.getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener(  ) {
		}

		public final void onClick( View v ) {
			Podcast28689_Episode.this.pausePlayback();
		}
	}

	/**
	 * The runnable shows the time when blinkVisible is set and otherwise makes it INVISIBLE, which
	 * keeps its layout space, then flips the flag. It does nothing until the current-time view has
	 * been looked up.
	 */
	private BlinkController blinkTimer = new BlinkController( new Runnable() {
		public final void run() {
			if ( Podcast28689_Episode.this.timeCurrent != null ) {
				if ( Podcast28689_Episode.this.blinkVisible ) {
					Podcast28689_Episode.this.timeCurrent.setVisibility( View.VISIBLE );
				} else {
					Podcast28689_Episode.this.timeCurrent.setVisibility( View.INVISIBLE );
				}

				Podcast28689_Episode.this.blinkVisible = !Podcast28689_Episode.this.blinkVisible;
			}

		}
	} );
	// Refreshes the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		// Runs while the service is playing or paused, but moves the bar only when the service is
		// on this track. It reposts only while playing, so after a pause the loop stops after this
		// run.
		public final void run() {
			if ( Podcast28689_Episode.this.seekBar != null && Podcast28689_Episode.this.audioService != null
					&& ( Podcast28689_Episode.this.audioService.isPlaying() || Podcast28689_Episode.this.audioService.isPaused() ) ) {
				boolean isCurrent = Podcast28689_Episode.this.playlist != null
						&& Podcast28689_Episode.this.playlist.isSamePlaylist( Podcast28689_Episode.this.audioService.getPlaylist() )
						&& Podcast28689_Episode.this.audioService.currentTrackIndex == Podcast28689_Episode.this.trackIndex;
				if ( isCurrent ) {
					int position = Podcast28689_Episode.this.audioService.getPosition();
					if ( position > 0 ) {
						Podcast28689_Episode.this.seekBar.setProgress( position );
						Podcast28689_Episode.this.setCurrentTime( TimeFormatter.formatTime( position ) );
					} else {
						Podcast28689_Episode.this.seekBar.setProgress( 0 );
						Podcast28689_Episode.this.setCurrentTime( "0:00" );
					}
				}

				if ( Podcast28689_Episode.this.audioService.isPlaying() ) {
					Podcast28689_Episode.this.seekBar.postDelayed( Podcast28689_Episode.this.progressUpdater, 1000L );
				}
			}
		}
	};
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Adopts the service's playlist instance when both describe the same list. The service is
		// given this screen's playlist only when its own list is empty or not preparing, playing
		// or paused, so an active list is never taken over. With no playlist of its own, the
		// screen takes a player-type-2 list whose class name or list name matches this class, and
		// shows its current track.
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			// When serviceRef yields null, audioBound stays false while bindRequested stays set,
			// so onStop still unbinds.
			Podcast28689_Episode.this.audioService = ( AudioService ) ( ( ServiceBinder ) service ).serviceRef.get();
			if ( Podcast28689_Episode.this.audioService != null ) {
				Podcast28689_Episode.this.audioBound = true;
				Podcast28689_Episode.this.updateSeekBar();
				if ( Podcast28689_Episode.this.playlist != null ) {
					Playlist serviceList = Podcast28689_Episode.this.audioService.getPlaylist();
					if ( serviceList != null && serviceList.size() != 0 ) {
						if ( Podcast28689_Episode.this.playlist.isSamePlaylist( serviceList ) ) {
							Podcast28689_Episode.this.playlist = serviceList;
						} else if ( serviceList.state != AudioService.PlaybackState.Preparing
								&& serviceList.state != AudioService.PlaybackState.Playing
								&& serviceList.state != AudioService.PlaybackState.Paused ) {
							Podcast28689_Episode.this.audioService.setPlaylist( Podcast28689_Episode.this.playlist );
							Podcast28689_Episode.this.audioService.playerType = 2;
						}
					} else {
						Podcast28689_Episode.this.audioService.setPlaylist( Podcast28689_Episode.this.playlist );
						Podcast28689_Episode.this.audioService.playerType = 2;
					}

					Podcast28689_Episode.this.supportInvalidateOptionsMenu();
					// A track the service holds paused blinks its time display. It stays steady
					// while playing, preparing or stopped.
					if ( Podcast28689_Episode.this.audioService != null && Podcast28689_Episode.this.playlist.getCurrentIndex() == Podcast28689_Episode.this.trackIndex && Podcast28689_Episode.this.audioService.state == AudioService.PlaybackState.Paused ) {
						AudioItem currentItem = Podcast28689_Episode.this.playlist.getCurrentItem();
						if ( currentItem != null && currentItem.isSameItem( Podcast28689_Episode.this.audioService.getCurrentItem() ) ) {
							Podcast28689_Episode.this.startBlinking();
						}
					}

				} else {
					Playlist serviceList = Podcast28689_Episode.this.audioService.getPlaylist();
					if ( serviceList != null && serviceList.size() > 0 && Podcast28689_Episode.this.audioService.getPlayerType() == 2 ) {
						String className = Podcast28689_Episode.this.getClass().getName();
						if ( className.equals( serviceList.className ) || className.contains( serviceList.name ) ) {
							Podcast28689_Episode.this.playlist = serviceList;
							Podcast28689_Episode.this.loadTrack( Podcast28689_Episode.this.playlist.getCurrentIndex() );
						}
					}

				}
			}
		}

		// bindRequested is left set, so onStop still calls unbindService for this connection.
		public final void onServiceDisconnected( ComponentName name ) {
			Podcast28689_Episode.this.audioBound = false;
			Podcast28689_Episode.this.audioService = null;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// cacheBound is set even when serviceRef yields null. The two cache files selected and
		// preloaded here are the ones whose LOADED broadcast makes the receiver refresh the menus.
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			Podcast28689_Episode.this.audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceRef.get();
			Podcast28689_Episode.this.cacheBound = true;
			if ( Podcast28689_Episode.this.audioCacheService != null ) {
				Podcast28689_Episode.this.audioCacheService.selectFile( "audio_cache.dat" );
				Podcast28689_Episode.this.audioCacheService.preload( "Podcast28689_cache.dat" );
				if ( Podcast28689_Episode.this.playlist != null ) {
					AudioItem item = Podcast28689_Episode.this.playlist.getItem( Podcast28689_Episode.this.trackIndex );
					if ( item != null ) {
						Podcast28689_Episode.this.updateStatusFromCache( item.url );
						boolean serviceAttached = Podcast28689_Episode.this.audioService != null && Podcast28689_Episode.this.playlist.isSamePlaylist( Podcast28689_Episode.this.audioService.getPlaylist() ) && Podcast28689_Episode.this.audioService.currentTrackIndex == Podcast28689_Episode.this.trackIndex;
						// The stored resume position is restored only when the player is not on
						// this track, so it never overrides the live position that updateSeekBar
						// shows.
						if ( !serviceAttached ) {
							Podcast28689_Episode.this.restoreProgress( item.url );
						}
					}

					Podcast28689_Episode.this.updateMenuItems();
				}

			}
		}

		public final void onServiceDisconnected( ComponentName name ) {
			Podcast28689_Episode.this.cacheBound = false;
			Podcast28689_Episode.this.audioCacheService = null;
		}
	};

	/**
	 * A stored progress of 0 or less leaves the bar and time text unchanged.
	 */
	private void restoreProgress( String url ) {
		if ( this.audioCacheService != null ) {
			int progress = this.audioCacheService.getProgress( url );
			if ( progress > 0 && this.getSeekBar() != null ) {
				this.seekBar.setProgress( progress );
				this.setCurrentTime( TimeFormatter.formatTime( progress ) );
			}

		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Every branch acts only on broadcasts whose FROM_URI matches the shown episode's URL.
		 * Each refreshes the status line and the download menu items.
		 */
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
				String url = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI" );
				if ( url != null && url.length() > 0 && url.equals( Podcast28689_Episode.this.getCurrentFile() ) ) {
					long bytesDownloaded = intent.getLongExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.PROGRESS_BYTES", 0L );
					long totalBytes = intent.getLongExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.TOTAL_BYTES", 0L );
					// With a known total, the status shows "x of y" and both byte counts go
					// through the same scaleBytes call to set the bar's max and progress. The bar
					// hides once progress reaches max. With a total of 0, only the downloaded byte
					// count is shown.
					if ( totalBytes > 0L ) {
						Podcast28689_Episode.this.setStatusMessage( TimeFormatter.formatProgress( context, bytesDownloaded, totalBytes, context.getString( R.string.downloading_x_of_y_bytesize ) ) );
						int progress = TimeFormatter.scaleBytes( bytesDownloaded );
						int max = TimeFormatter.scaleBytes( totalBytes );
						if ( Podcast28689_Episode.this.downloadProgress == null ) {
							Podcast28689_Episode.this.downloadProgress = ( ProgressBar ) Podcast28689_Episode.this.findViewById( R.id.download_progress );
						}

						if ( Podcast28689_Episode.this.downloadProgress != null ) {
							Podcast28689_Episode.this.downloadProgress.setMax( max );
							Podcast28689_Episode.this.downloadProgress.setProgress( progress );
							Podcast28689_Episode.this.downloadProgress.setVisibility( progress < max ? View.VISIBLE : View.GONE );
						}
					} else {
						Podcast28689_Episode.this.setStatusMessage( TimeFormatter.formatProgress( context, bytesDownloaded, context.getString( R.string.downloading_x_bytesize ) ) );
					}

					Podcast28689_Episode.this.updateMenuItems();
				}
			} else if ( "ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
				String url = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI" );
				if ( url != null && url.length() > 0 && url.equals( Podcast28689_Episode.this.getCurrentFile() ) ) {
					Podcast28689_Episode.this.updateStatusText( CacheItem.CacheState.CANCELLED );
					Podcast28689_Episode.this.hideDownloadProgress();
					Podcast28689_Episode.this.updateMenuItems();
				}
			} else if ( "ae.mivotro.AnashedSaadElGhamidi.FileDownloader.broadcast.ERROR".equals( action ) ) {
				String url = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI" );
				if ( url != null && url.length() > 0 && url.equals( Podcast28689_Episode.this.getCurrentFile() ) ) {
					String errorMessage = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE" );
					// A non-empty error message is shown in the error_message format. Without one,
					// the generic ERROR state label is shown.
					if ( errorMessage != null && errorMessage.length() > 0 ) {
						Podcast28689_Episode.this.setStatusMessage( context.getString( R.string.error_message, new Object[] {errorMessage} ) );
					} else {
						Podcast28689_Episode.this.updateStatusText( CacheItem.CacheState.ERROR );
					}

					Podcast28689_Episode.this.hideDownloadProgress();
					Podcast28689_Episode.this.updateMenuItems();
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to cache service broadcasts. Except for LOADED, which is matched by cache file
		 * name, each branch acts only when the URL extra equals the shown episode's URL.
		 */
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.LOADED".equals( action ) ) {
				String fileName = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FILENAME" );
				if ( fileName != null && ( fileName.equals( "audio_cache.dat" ) || fileName.equals( "Podcast28689_cache.dat" ) ) ) {
					Podcast28689_Episode.this.updateMenuItems();
				}
			} else if ( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADING".equals( action ) ) {
				String url = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI" );
				if ( url != null && url.length() > 0 && url.equals( Podcast28689_Episode.this.getCurrentFile() ) ) {
					Podcast28689_Episode.this.updateMenuItems();
				}
			} else if ( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DOWNLOADED".equals( action ) || "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
				// DOWNLOADED and ALREADY_IN_CACHE both mean a local copy now exists. The progress
				// bar is hidden, the menus are refreshed, and the DOWNLOADED state is recorded in
				// the cache.
				final String url = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI" );
				if ( url != null && url.length() > 0 && url.equals( Podcast28689_Episode.this.getCurrentFile() ) ) {
					int progress = -1;
					Podcast28689_Episode.this.hideDownloadProgress();
					Podcast28689_Episode.this.updateMenuItems();
					Podcast28689_Episode.this.updateStatusText( CacheItem.CacheState.DOWNLOADED );
					if ( Podcast28689_Episode.this.audioCacheService != null && Podcast28689_Episode.this.playlist != null ) {
						if ( Podcast28689_Episode.this.isPlayingCurrentTrack() ) {
							// Position stays -1 unless the service is on this track. Only the status is
							// stored then, so a saved resume point is not overwritten with -1.
							progress = Podcast28689_Episode.this.audioService.getPosition();
						}

						if ( progress != -1 ) {
							Podcast28689_Episode.this.audioCacheService.setProgressAndStatus( url, progress, CacheItem.CacheState.DOWNLOADED );
						} else {
							Podcast28689_Episode.this.audioCacheService.setStatus( url, CacheItem.CacheState.DOWNLOADED );
						}
					}
				}
			} else if ( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.DELETED".equals( action ) ) {
				String url = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI" );
				if ( url != null && url.length() > 0 && url.equals( Podcast28689_Episode.this.getCurrentFile() ) ) {
					// The "deleted" message stays for 4.5 seconds. After that the status line
					// shows PLAYING or PAUSED from the service, or else the cache state for the
					// URL, and the menus are refreshed.
					Podcast28689_Episode.this.setStatusMessage( context.getString( R.string.status_deleted ) );
					if ( Podcast28689_Episode.this.handler != null ) {
						Podcast28689_Episode.this.handler.postDelayed( new Runnable() {
							public final void run() {
								if ( Podcast28689_Episode.this.audioService != null ) {
									if ( Podcast28689_Episode.this.audioService.isPlaying() ) {
										Podcast28689_Episode.this.updateStatusText( CacheItem.CacheState.PLAYING );
									} else if ( Podcast28689_Episode.this.audioService.isPaused() ) {
										Podcast28689_Episode.this.updateStatusText( CacheItem.CacheState.PAUSED );
									} else if ( Podcast28689_Episode.this.audioCacheService != null ) {
										Podcast28689_Episode.this.updateStatusText( Podcast28689_Episode.this.audioCacheService.getStatus( Podcast28689_Episode.this.getCurrentFile() ) );
									}
								} else if ( Podcast28689_Episode.this.audioCacheService != null ) {
									Podcast28689_Episode.this.updateStatusText( Podcast28689_Episode.this.audioCacheService.getStatus( Podcast28689_Episode.this.getCurrentFile() ) );
								}

								Podcast28689_Episode.this.updateMenuItems();
							}
						}, 4500L );
					}

					Toast.makeText( Podcast28689_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
				}
			} else if ( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.CANCELLED".equals( action ) ) {
				String url = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI" );
				if ( url != null && url.length() > 0 && url.equals( Podcast28689_Episode.this.getCurrentFile() ) ) {
					Podcast28689_Episode.this.updateStatusText( CacheItem.CacheState.CANCELLED );
					Podcast28689_Episode.this.updateMenuItems();
				}
			} else if ( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.ERROR".equals( action ) ) {
				String url = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FROM_URI" );
				if ( url != null && url.length() > 0 && url.equals( Podcast28689_Episode.this.getCurrentFile() ) ) {
					String errorMessage = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.ERROR_MESSAGE" );
					if ( errorMessage != null && errorMessage.length() > 0 ) {
						Podcast28689_Episode.this.setStatusMessage( context.getString( R.string.error_message, new Object[] {errorMessage} ) );
					} else {
						Podcast28689_Episode.this.updateStatusText( CacheItem.CacheState.ERROR );
					}

					Podcast28689_Episode.this.updateMenuItems();
				}
			} else if ( "ae.mivotro.AnashedSaadElGhamidi.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
				// The URL arrives in the FILE extra here, not FROM_URI. The STATUS extra must be a
				// CacheItem.CacheState constant name, because valueOf throws
				// IllegalArgumentException for any other string.
				String url = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FILE" );
				if ( url != null && url.length() > 0 && url.equals( Podcast28689_Episode.this.getCurrentFile() ) ) {
					String statusString = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.STATUS" );
					if ( statusString != null ) {
						CacheItem.CacheState status = CacheItem.CacheState.valueOf( statusString );
						Podcast28689_Episode.this.updateStatusText( status );
						Podcast28689_Episode.this.updateMenuItems();
					}
				}
			}

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * STATE_CHANGED is applied only when it comes from player type 2, and only when its item
		 * equals the playlist's current item, which must also be the shown index. Any other state
		 * message resets the progress, shows the play button and stops blinking.
		 */
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "ae.mivotro.AnashedSaadElGhamidi.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateString = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.STATE" );
				int playerType = intent.getIntExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.PLAYER_TYPE", 0 );
				AudioItem item = intent.getParcelableExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.CURRENT_ITEM" );
				if ( playerType == 2 && Podcast28689_Episode.this.playlist != null && item != null && Podcast28689_Episode.this.playlist.getCurrentIndex() == Podcast28689_Episode.this.trackIndex && item.isSameItem( Podcast28689_Episode.this.playlist.getCurrentItem() ) ) {
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
					Podcast28689_Episode.this.updatePlayButtons( state == AudioService.PlaybackState.Playing );
					if ( state == AudioService.PlaybackState.Playing ) {
						Podcast28689_Episode.this.updateSeekBar();
						Podcast28689_Episode.this.stopBlinking();
						Podcast28689_Episode.this.updateStatusText( Podcast28689_Episode.this.resolveCacheStatus( Podcast28689_Episode.this.getCurrentFile(), CacheItem.CacheState.PLAYING ) );
					} else if ( state == AudioService.PlaybackState.Paused ) {
						Podcast28689_Episode.this.startBlinking();
						Podcast28689_Episode.this.updateStatusText( CacheItem.CacheState.PAUSED );
					} else if ( state == AudioService.PlaybackState.Stopped ) {
						Podcast28689_Episode.this.resetProgress();
						Podcast28689_Episode.this.stopBlinking();
						Podcast28689_Episode.this.updateStatusText( Podcast28689_Episode.this.resolveCacheStatus( Podcast28689_Episode.this.getCurrentFile(), CacheItem.CacheState.STOPPED ) );
					} else if ( state == AudioService.PlaybackState.Preparing ) {
						Podcast28689_Episode.this.stopBlinking();
						if ( Podcast28689_Episode.this.playlist != null ) {
							AudioItem song = Podcast28689_Episode.this.playlist.getItem( Podcast28689_Episode.this.trackIndex );
							if ( song != null && song.isRemote() && ( Podcast28689_Episode.this.audioCacheService == null || !Podcast28689_Episode.this.audioCacheService.isAvailable( song.url ) ) ) {
								Podcast28689_Episode.this.setStatusMessage( Podcast28689_Episode.this.getString( R.string.buffering ) );
							}
						}
					}

					// The go-to item is refreshed only on entering Playing.
					if ( state == AudioService.PlaybackState.Playing ) {
						Podcast28689_Episode.this.updateGotoItem();
					}
				} else {
					Podcast28689_Episode.this.resetProgress();
					Podcast28689_Episode.this.updatePlayButtons( false );
					Podcast28689_Episode.this.stopBlinking();
				}
			} else if ( "ae.mivotro.AnashedSaadElGhamidi.broadcast.POSITION_CHANGED".equals( action ) ) {
				// Position updates for the shown URL move the bar and the time text, and store the
				// position in the cache as resume progress.
				String url = intent.getStringExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.FILE" );
				if ( Podcast28689_Episode.this.isCurrentFile( url ) ) {
					int seekPosition = intent.getIntExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.SEEK_POSITION", 0 );
					if ( Podcast28689_Episode.this.getSeekBar() != null ) {
						Podcast28689_Episode.this.seekBar.setProgress( seekPosition );
						Podcast28689_Episode.this.setCurrentTime( TimeFormatter.formatTime( seekPosition ) );
					}

					if ( Podcast28689_Episode.this.audioCacheService != null ) {
						Podcast28689_Episode.this.audioCacheService.onProgress( url, seekPosition );
					}
				}
			} else if ( !"ae.mivotro.AnashedSaadElGhamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				if ( "ae.mivotro.AnashedSaadElGhamidi.broadcast.TRACK_CHANGED".equals( action ) ) {
					int newTrackIndex = intent.getIntExtra( "ae.mivotro.AnashedSaadElGhamidi.extra.TRACK_INDEX", -1 );
					if ( newTrackIndex != Podcast28689_Episode.this.trackIndex ) {
						Podcast28689_Episode.this.loadTrack( newTrackIndex );
					}
				} else if ( "ae.mivotro.AnashedSaadElGhamidi.broadcast.ERROR".equals( action ) && Podcast28689_Episode.this.audioService != null ) {
					Podcast28689_Episode.this.updateStatusText( CacheItem.CacheState.ERROR );
				}
			}

		}
	}
}
