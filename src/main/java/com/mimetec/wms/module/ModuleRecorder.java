/*
 * Records each media-caster stream of the application into hourly MP4 files while the current hour
 * lies inside a configured window. It also keeps a shared-object property, partsNumber, that sets
 * how many hours of files are kept. onAppStart loads the settings, creates or loads the "Recorder"
 * shared object and starts a daemon StreamTimer that checks the hour every minute: each new hour
 * inside the window queues DoStartRecording for every caster stream, and hours outside the window
 * stop them. PublishNotifier starts recording for streams published while recording is on and
 * stops it on unpublish. Each new hourly file starts RemoveOldFiles, which deletes MP4 files older
 * than partsNumber hours from that stream's directory.
 */
package com.mimetec.wms.module;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.plugin.integration.liverecord.ILiveStreamRecord;
import com.lanteza.wms.plugin.integration.liverecord.LiveStreamRecorderFLV;
import com.lanteza.wms.plugin.integration.liverecord.LiveStreamRecorderMP4;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.IMediaStreamNotify;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ModuleRecorder extends ModuleBase implements IMediaStreamNotify {
	/**
	 * It is static so the static partsNumber accessors used by the HTTP provider can reach the
	 * application, and it stays null until onAppStart runs.
	 */
	private static IApplicationInstance appInstance = null;
	private StreamTimer streamTimer;
	/**
	 * As set here, start 0 and end 24 make the window cover every hour of the day; only
	 * StreamTimer reads them.
	 */
	private int startHour = 0;
	private int endHour = 24;
	/**
	 * The -1 makes the first timer pass see an hour change, so recording starts at once.
	 */
	private int hourOfDay = -1;
	private String timezone;
	private String saveDir;
	/**
	 * The timer thread writes this flag and PublishNotifier reads it on publish events.
	 */
	private boolean record = false;
	private PublishNotifier publishNotifier;
	private List<String> streams;
	public final static int FORMAT_UNKNOWN = 0;
	public final static int FORMAT_FLV = 1;
	public final static int FORMAT_MP4 = 2;
	public final static String SO_NAME = "Recorder";
	/**
	 * Set from the application's stream storage directory in onAppStart; TasksHolder builds
	 * .stream file paths from it.
	 */
	private static String StreamDir;
	
    /**
     * The pattern gives year, month, day, a dash and a two-digit hour, so every segment written
     * within one hour shares one name. The formatter is used only inside the synchronized
     * startRecording.
     */
    private SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd-HH");

	public static String getStreamDir() {
		return StreamDir;
	}

	// Key->streamName, Value->ILiveStreamRecord
	private Map<String, ILiveStreamRecord> recorders = null;

	public static int getPartsNumber() {
		getLogger().info("getPartsNumber");
		// Reads the "Recorder" shared object registered in onAppStart, so appInstance must already
		// be set.
		ISharedObjects sharedObjects = appInstance.getSharedObjects(true);
		ISharedObject recorderSO = sharedObjects.get(SO_NAME);
		getLogger().info("recorderSO.getProperty(partsNumber): " + recorderSO.getProperty("partsNumber"));
		// the stored value may come back as an integer or a float, so parse its text form
		return (int) Float.parseFloat(recorderSO.getProperty("partsNumber").toString());
	}

	public static void setPartsNumber(String value) {
		getLogger().info("setPartsNumber");
		ISharedObjects sharedObjects = appInstance.getSharedObjects(true);
		ISharedObject recorderSO = sharedObjects.get(SO_NAME);
		if (recorderSO != null) {
			// The write happens under the object's lock, and a non-numeric value makes parseInt
			// throw, which is swallowed and leaves the stored count unchanged.
			recorderSO.lock();
			try {
				recorderSO.setProperty("partsNumber", Integer.parseInt(value));
			} catch (Exception e) {
				
			} finally {
	        	recorderSO.unlock();
			}
		}
		sharedObjects.flush();
		getLogger().info("recorderSO partsNumber: " + recorderSO.getProperty("partsNumber"));
	}

	private class PublishNotifier implements IMediaStreamActionNotify {
		public PublishNotifier() {
		}

		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
			// Recording starts only while the timer has the window open, and the start runs on the
			// vhost handler pool so this callback returns at once.
			if (record)
				appInstance.getVHost().getHandlerThreadPool().execute(new DoStartRecording(stream, streamName));
		}

		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {
			// Removing the entry before stopping it lets a later publish of the same name start a
			// fresh recorder.
			ILiveStreamRecord recorder = recorders.remove(streamName);
			if (recorder != null)
				recorder.stopRecording();
		}

		public void onSeek(IMediaStream stream, double offset) {
			
		}

		public void onPause(IMediaStream stream, boolean isPause, double location) {
			
		}

		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) {
			
		}

		public void onStop(IMediaStream stream) {
			
		}
	}

	private class DoStartRecording implements Runnable {
		private IMediaStream stream;
		private String streamName;

		private DoStartRecording(IMediaStream stream, String streamName) {
			this.stream = stream;
			this.streamName = streamName;
		}

		public void run() {
			List<String> mediaCasters = appInstance.getMediaCasterStreams().getMediaCasterNames();
			// Only media-caster streams whose caster lock count is above zero are recorded; other
			// streams are ignored.
			if (mediaCasters.contains(streamName)) {
				int lockCount = appInstance.getMediaCasterStreams().getMediaCaster(streamName).getLockCount();
				if (lockCount > 0)
					startRecording(stream);
			}
		}
	}

	private String getFilename(Date date) {
		return fileFormat.format(date);
	}

	private synchronized void startRecording(IMediaStream stream)
	{
		// The alias is the part before ".stream", so "news.stream" gives "news"; a name without
		// ".stream" makes indexOf return -1 and substring throw.
		String streamAlias = stream.getName().substring(0, stream.getName().indexOf(".stream"));
		Date today = new Date();
		
		if (!streamAlias.isEmpty()) {
			File path = new File(saveDir + File.separator + streamAlias);
			if (!path.exists())
				path.mkdirs();
			String outputFile = saveDir + File.separator + streamAlias + File.separator + getFilename(today) + ".mp4";
			boolean append = false;
			File file = new File(outputFile);
			// An existing file for the current hour is appended to, so a restart within the hour
			// continues that file. Only a new hourly file starts pruning of old files, on a
			// separate thread.
			if (file.exists())
				append = true;
			else {
				RemoveOldFiles remover = new RemoveOldFiles(path);
				new Thread(remover).start();
			}
			recordStream(stream, FORMAT_MP4, append, outputFile, false, true, true);
		}
	}

	private void recordStream(IMediaStream stream, int format, boolean append, String outputPath, boolean versionFile, boolean startOnKeyFrame, boolean recordData)
	{
		String streamName = stream.getName();

		// With FORMAT_UNKNOWN the stream extension decides: "mp4" picks MP4 and anything else
		// picks FLV. startRecording always passes FORMAT_MP4.
		if (format == FORMAT_UNKNOWN)
		{
			format = FORMAT_FLV;
			
			String extStr=stream.getExt();
			if (extStr.equals("mp4"))
				format = FORMAT_MP4;
		}
		
		String params = "stream:" + streamName;
		params += " format:" + ((format == FORMAT_MP4) ? "mp4" : "flv");
		params += " append:" + append;
		// The getStreamFileForWrite fallback appears only in the log text; the recorder below
		// receives outputPath as passed.
		if (outputPath != null)
			params += " outputPath:" + outputPath;
		else
		{
			File writeFile = stream.getStreamFileForWrite();
			params += " outputPath:" + writeFile.getAbsolutePath();
		}
		params += " versionFile:" + versionFile;
		params += " startOnKeyFrame:" + startOnKeyFrame;
		params += " recordData:" + recordData;
		getLogger().info("ModuleStreamRecord.startRecording: " + params);
		ILiveStreamRecord recorder = null;
		if (format == FORMAT_MP4)
			recorder = new LiveStreamRecorderMP4();
		else
			recorder = new LiveStreamRecorderFLV();
			
		// Any recorder already running under this stream name is stopped and replaced, so the map
		// holds at most one recorder per stream.
		ILiveStreamRecord prevRecorder = this.recorders.get(streamName);
		if (prevRecorder != null)
			prevRecorder.stopRecording();
		this.recorders.put(streamName, recorder);
		
		recorder.setRecordData(recordData);
		recorder.setVersionFile(versionFile);
		recorder.setStartOnKeyFrame(startOnKeyFrame);
		
		recorder.startRecording(stream, outputPath, append);
	}

	private class StreamTimer extends Thread {
		private boolean doQuit = false;

		public StreamTimer() {
		}

		/**
		 * This is synchronized like the flag check in run, so the timer thread sees the change.
		 */
		public synchronized void quit() {
			doQuit = true;
		}

		public void run() {
			while (true) {
				try {
					TimeZone tz = TimeZone.getTimeZone(timezone);
					Calendar cal = Calendar.getInstance(tz);

					int prevHour = hourOfDay;
					hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

					int start = startHour;
					int end = endHour;
					// The window can wrap midnight. With start 22 and end 6, hour 23 sets end to
					// 30 and falls in [22,30); hour 3 sets start to -2 and falls in [-2,6); hour
					// 12 stays outside.
					if (start > end && hourOfDay > start) {
						end += 24;
					}
					if (end < start && hourOfDay < end) {
						start -= 24;
					}

					if (hourOfDay >= start && hourOfDay < end)
						record = true;
					else {
						record = false;
					}
					streams = appInstance.getMediaCasterStreams().getMediaCasterNames();

					// Recording restarts only when the hour changes, and because recordStream
					// replaces the previous recorder, each stream rolls into a new hourly file.
					// Outside the window, every caster stream's recorder is removed and stopped on
					// each pass.
					if ((prevHour != hourOfDay) && (record)) {
						for (String streamName : streams) {
							IMediaStream stream = appInstance.getStreams().getStream(streamName);
							appInstance.getVHost().getHandlerThreadPool().execute(new DoStartRecording(stream, streamName));
						}
					}
					else if (!record) {
						for (String streamName : streams) {
							ILiveStreamRecord recorder = recorders.remove(streamName);
							if (recorder != null)
								recorder.stopRecording();
						}
					}

					// The quit flag is checked only after the one-minute sleep, so an hour change
					// or quit is noticed up to a minute late. An interrupt skips the check for
					// that pass and the loop goes on.
					Thread.sleep(60000L);
					synchronized (this) {
						if (doQuit)
							break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void onAppStart(IApplicationInstance moduleInstance) {
		appInstance = moduleInstance;
		StreamDir = appInstance.getStreamStorageDir();

		WMSProperties props = appInstance.getProperties();
		// This time zone affects only the window check; file names come from the formatter's own
		// default time zone.
		timezone = props.getPropertyStr("timezone", "Europe/Kiev");
		saveDir = props.getPropertyStr("saveDir", appInstance.getStreamStorageDir());
		appInstance.addMediaStreamListener(this);

		this.recorders = Collections.synchronizedMap(new HashMap<String, ILiveStreamRecord>());

		this.publishNotifier = new PublishNotifier();

		ISharedObjects sharedObjects = appInstance.getSharedObjects(true);
		ISharedObject recorderSO = sharedObjects.get(SO_NAME);
		// A missing shared object is created in the shared-objects storage directory, and a
		// missing partsNumber is taken from the application property, defaulting to 168 hours.
		if (recorderSO == null)
		{
			getLogger().info("recorderSO create new");
			recorderSO = new SharedObject(SO_NAME, true, sharedObjects.getStorageDir());
		}
		if (recorderSO.getProperty("partsNumber") == null) {
			recorderSO.setProperty("partsNumber", Integer.parseInt(appInstance.getProperties().getPropertyStr("partsNumber", "168")));
		}
		sharedObjects.put(SO_NAME, recorderSO);
		recorderSO.lock();
		try {
			recorderSO.acquire();
		} catch (Exception e) {
			
		} finally {
        	recorderSO.unlock();
		}
		sharedObjects.flush();
		getLogger().info("recorderSO partsNumber: " + recorderSO.getProperty("partsNumber"));

		// It is a daemon thread, so it does not keep the JVM alive, and it is named after the
		// application.
		this.streamTimer = new StreamTimer();
		this.streamTimer.setName("RecordController-" + appInstance.getApplication().getName());
		this.streamTimer.setDaemon(true);
		this.streamTimer.start();
	}

	public void onAppStop(IApplicationInstance appInstance) {
		// quit only sets a flag, and the timer thread ends at its next check after its sleep.
		this.streamTimer.quit();
		// Iterating a synchronized map's key set requires holding the map's lock, which also keeps
		// the map stable while each recorder is stopped.
		synchronized (this.recorders) {
			Iterator<String> iter = this.recorders.keySet().iterator();
			while (iter.hasNext()) {
				String streamName = iter.next();
				ILiveStreamRecord recorder = this.recorders.get(streamName);
				recorder.stopRecording();
				getLogger().info("  stopRecording: " + streamName);
			}
			this.recorders.clear();
		}
		this.recorders = null;

		appInstance.removeMediaStreamListener(this);
		this.publishNotifier = null;
	}

	public void onMediaStreamCreate(IMediaStream stream) {
		stream.addClientListener(this.publishNotifier);
	}

	public void onMediaStreamDestroy(IMediaStream stream) {
		stream.removeClientListener(this.publishNotifier);

		// The recorder is removed and stopped only for streams that are not playing.
		if (!stream.isPlay()) {
			ILiveStreamRecord recorder = this.recorders.remove(stream.getName());

			if (recorder != null)
				recorder.stopRecording();
		}
	}

	//auto delete old files;
	private class RemoveOldFiles implements Runnable {
		private File dir;
		private long from_time;

		private RemoveOldFiles(File dir) {
			getLogger().info("Remove old files from dir: " + dir.getName());
			this.dir = dir;
			int partsNumber = getPartsNumber();
			getLogger().info("partsNumber: " + partsNumber);
			// The cutoff lies partsNumber hours before construction time. For example, 168 gives
			// an offset of 604,800,000 ms, or seven days.
			long offset = 3600L * 1000 * partsNumber;
			long now = (new Date()).getTime();
			getLogger().info("now: " + now);
			getLogger().info("offset: " + offset);
			this.from_time = now - offset;
		}

		//only files with mp4 extension are considered
	    FilenameFilter filter = new FilenameFilter() {
	    	public boolean accept(File dir, String name) {
	    		return name.endsWith(".mp4");
	    	}
	    };

		public void run() {
			File records[] = dir.listFiles(filter);
			getLogger().info("records.length: " + records.length);
			getLogger().info("this.from_time: " + this.from_time);
			for (int i = 0; i < records.length; i++) {
				getLogger().info("records[i].lastModified(): " + records[i].lastModified());
				// Age is judged by last-modified time, not by the hour in the file name.
				if (records[i].lastModified() < this.from_time) {
					getLogger().info("Remove file: " + records[i].getName());
					records[i].delete();
				}
			}
		}
	}
}
