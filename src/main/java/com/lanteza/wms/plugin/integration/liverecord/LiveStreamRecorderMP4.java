/*
 * Records a live stream into an MP4 file through a QTWriterContext that writes to the output and
 * to a companion ".tmp" file. startRecording resolves the output path, versions or deletes an
 * existing file unless appending, opens both files with openFile and starts a daemon
 * LiveStreamRecorderWorker. Each work() pass reads the stream's play packets under writeLock,
 * picks a start packet and timecode offset, filters the packets and hands AAC/MP3 audio, AVC video
 * and AMF data to the context's tracks. closeFile finishes the MP4 and sends one write-complete
 * notification. onPublish, onUnPublish and workStop close the file and clear per-stream state
 * under the same lock.
 */
package com.lanteza.wms.plugin.integration.liverecord;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase implements ILiveStreamRecord 
{
    /**
     * Output MP4 and its temporary companion at the same path plus ".tmp"; both must be non-null
     * for isOpen() and for work() to write anything.
     */
    private RandomAccessFile outf = null;
    private RandomAccessFile tmpf = null;
    private File tmpFile = null;

    /**
     * Only ever set to 0 in this class, so lastTC equals the adjusted timecode.
     */
    private long startTC = 0;
    /**
     * -1 until a start packet is chosen; after that it holds that packet's absolute timecode,
     * which is subtracted from every packet written.
     */
    private long timecodeOffset = -1;

    private boolean waitForKeyFrame = true;
    /**
     * Sequence number of the last packet examined by work(), used to resume in the next packet
     * list; -1 means start from the first packet.
     */
    private long lastSeq = -1;
    private long lastTC = -1;

    /**
     * Counts of audio/video packets seen while searching for a start packet; they persist across
     * work() calls until a start is found.
     */
    private int startVideoFrames = 0;
    private int startTotalFrames = 0;

    private QTWriterContext qtContext = null;
    private QTWriterContextTrack audioTrack = null;
    private QTWriterContextTrack videoTrack = null;
    private QTWriterContextTrack dataTrack = null;
    /**
     * The isFirst flags run codec setup once per track. The isFirstWrite flags force the first
     * written sample's timecode to 0. resetStream sets all of them back to true.
     */
    private boolean isFirstAudio = true;
    private boolean isFirstVideo = true;
    private boolean isFirstData = true;
    
    private boolean isFirstWriteAudio = true;
    private boolean isFirstWriteVideo = true;
    private boolean isFirstWriteData = true;
    
    /**
     * Unsupported-codec warnings are logged once per stream, then suppressed.
     */
    private boolean sendUnsupportedAudioCodecWarning = true;
    private boolean sendUnsupportedVideoCodecWarning = true;

    /**
     * Leading bytes of each packet buffer that are skipped when writing a sample. The first AVC
     * packet sets video to 5 and the first AAC packet sets audio to 2; MP3 keeps 1.
     */
    private int videoPacketDataOffset = 1;
    private int audioPacketDataOffset = 1;
    
    /**
     * Duration already in the file when appending; cue point timecodes are shifted by it so they
     * continue after the old content.
     */
    private long appendDuration = 0;
    
	/**
	 * Set true only by openFile and cleared after notifying, so each opened file is reported at
	 * most once.
	 */
	private boolean notifyWriteComplete = true;
	
    private boolean isOpen()
    {
    	return (outf != null && tmpf != null);
    }

    private void closeFile()
    {
    	synchronized(writeLock)
    	{
	        // Finishing needs qtContext as well as both handles; once resetStream has cleared
	        // qtContext, closing only releases the files.
	        if (qtContext != null && outf != null && tmpf != null)
	        {
	        	QTWriterUtils.flush(outf, tmpf, qtContext);
	        	QTWriterUtils.writeMOOVAtom(outf, qtContext);
	        }
	        if (outf != null)
	        {
	        	try
	        	{ outf.close(); }
	            catch (Exception e)
	        	{}
	        }
	        // Handles are nulled even if close throws, so isOpen() turns false and a repeated
	        // closeFile does no further I/O.
	        outf = null;
	        if (tmpf != null)
	        {
	        	try
	        	{ tmpf.close(); }
	            catch (Exception e)
	        	{}
	        }
	        tmpf = null;
	        if (tmpFile != null && tmpFile.exists())
	        {
	        	try
	        	{ tmpFile.delete(); }
	            catch (Exception e)
	        	{}
	        }
	        tmpFile = null;
	        
	        // Uses filePath even when the open failed, so a file that was never written can still
	        // be reported once.
	        if (stream != null && notifyWriteComplete)
	        {
	        	stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(filePath));
	        	notifyWriteComplete = false;
	        }
    	}
    }

    /**
     * Any exception is logged and swallowed, and callers check isOpen() afterwards. Append is
     * honoured only when the file already exists; if appending fails, the file is truncated and
     * written as new.
     */
    private void openFile(File file, boolean append)
    {
        try
        {
        	if (append)
        	{
        		append = file.exists();
        	}

	        notifyWriteComplete = true;

            qtContext = new QTWriterContext();	
			qtContext.setOutPath(file.getAbsolutePath());
			// A stale temporary file is deleted so the new one starts empty.
			tmpFile = new File(file.getAbsolutePath() + ".tmp");
            if (tmpFile.exists())
            {
            	try
            	{ tmpFile.delete(); }
            	catch(Exception e)
            	{}
            }
           	
            // Mode "rw" creates the file if it is missing and keeps existing content for
            // appending.
            outf = new RandomAccessFile(file, "rw");
        	tmpf = new RandomAccessFile(tmpFile, "rw");
        	
        	qtContext.setTmpOut(tmpf);

            if (outf != null && tmpf != null) 
            {
            	if (append)
            	{
            		// On failure the output is truncated to zero length and appendDuration stays
            		// at its previous value.
            		boolean result = QTWriterUtils.loadForAppend(outf, tmpf, qtContext);
            		if (!result)
                	{
                		append = false;
                		try 
                		{ 
                			outf.setLength(0); 
                		}
                		catch (Exception e) 
                		{}
                	}
            		else
            		{
            			appendDuration = qtContext.getAppendDurationMillis();
            		}
            	}
        		
        		// Whether a new header is written depends on qtContext.isAppend(), not on the
        		// local append flag.
        		if (!qtContext.isAppend())
        		{
	            	QTWriterUtils.writeNewFileHeader(outf, qtContext);
        		}
            	
            	// Both positions move to the end so later samples follow the header or the
            	// existing content.
            	outf.seek(outf.length());
            	tmpf.seek(tmpf.length());
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).error("LiveStreamRecorder.startRecording: open file (" + file + "): " + e.toString());
        }
    }

    public void onPublish() 
    {
        WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).info("LiveStreamRecorder.onPublish");
    	synchronized(writeLock)
    	{
            // A new publish starts from fresh state. A file still open is finished first, then
            // qtContext is rebuilt by openFile, and the file is reopened in append mode so
            // earlier content is kept.
            closeFile();
            resetStream();
            
    		File file = new File(filePath); 
    		openFile(file, true);
    	}
    }
    
    /**
     * Files are closed but the worker keeps running; its work() passes then return early because
     * isOpen() is false.
     */
    public void onUnPublish() 
    {
        WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).info("LiveStreamRecorder.onUnPublish");
    	synchronized(writeLock)
    	{
    		closeFile();
    		resetStream();
    	}
    }
    
    /**
     * quit() is issued under writeLock so it cannot interleave with a work() pass. Waiting happens
     * outside the lock, because a thread blocked on writeLock could not finish while this one held
     * it. Polls every 1 ms; an interrupted sleep is logged and the loop continues.
     */
    private void stopWorker(boolean waitForStop)
    {
    	synchronized(writeLock)
    	{
    		if (worker != null)
    		{
    			worker.quit();
    		}
    	}
    	
    	if (worker != null)
    	{
    		if (waitForStop)
    		{
		    	while(worker.running())
		    	{
		    		try
		    		{
		    			Thread.sleep(1);
		    		}
		    		catch(Exception e)
					{ 
		    			WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).error("LiveStreamRecorder.stopWorker: sleep: " + e.toString()); 
		    		}
		    	}
    		}
    	}
    }

    public void startRecording(IMediaStream stream, boolean append)
    {
    	startRecording(stream, null, append, null);
    }

    public void startRecording(IMediaStream stream, String filePath, boolean append)
    {
    	startRecording(stream, filePath, append, null);
    }
    
    /**
     * The previous worker is told to quit without waiting and its reference is dropped; closeFile
     * then finishes any file still open. A null filePath is resolved through the stream as an
     * "mp4" file. A client listener is added on every call and removed only in workStop.
     */
    public void startRecording(IMediaStream stream, String filePath, boolean append, Map extraMetadata)
    {
        try
        {
        	stopWorker(false);
			worker = null;

			closeFile();
        	
        	this.stream = stream;

        	if (filePath == null)
        	{
	        	File file = stream.getStreamFileForWrite(stream.getName(), "mp4", stream.getQueryStr());
	        	this.filePath = file.getAbsolutePath();
        	}
        	else
        		this.filePath = filePath;
        	
        	this.streamNotifier = new LiveStreamRecordActionNotifier(this);
        	this.stream.addClientListener(this.streamNotifier);
        	
            // Only timing and start-search state is reset here; the per-track flags and qtContext
            // are rebuilt by openFile or cleared by resetStream.
            timecodeOffset = -1;
            waitForKeyFrame = true ;
            lastSeq = -1;
            lastTC = -1;

            startTC = 0;
            startVideoFrames = 0;
            startTotalFrames = 0;
            
            boolean localAppend = false;
            
            // Example: append=true with no existing file gives localAppend=false and a new file.
            // With append=false, an existing file is versioned when versionFile is set and deleted
            // otherwise.
            File file = new File(this.filePath); 
            if (append && file.exists()) 
            	localAppend = true;
            
            if (!localAppend && file.exists())
            {
                if (versionFile)
                {
                	FileUtils.versionFile(file);
                }
                else
                {
                	try
                	{ file.delete(); }
                	catch (Exception e)
                	{}                	
                }            	
            }
                        
            openFile(file, localAppend);
            
            // The worker starts only if both files opened; otherwise the error has already been
            // logged and nothing records.
            if (isOpen())
            {
                worker = new LiveStreamRecorderWorker(this);
                worker.setDaemon(true);
                worker.start();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).error("LiveStreamRecorder.startRecording: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the worker reports it is no longer running; this method does not close the
     * file.
     */
    public void stopRecording()
    {
    	try
		{
			stopWorker(true);
			this.worker = null;
		}
		catch(Exception e)
		{ 
			WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).error("LiveStreamRecorder.stopRecording: " + e.toString());
			e.printStackTrace();
		}
    }
    
    /**
     * startTC, notifyWriteComplete and the packet data offsets are left unchanged here.
     */
    private void resetStream()
    {
    	synchronized(writeLock)
    	{
            timecodeOffset = -1;
            waitForKeyFrame = true ;
            lastSeq = -1;
            lastTC = -1;

            startVideoFrames = 0;
            startTotalFrames = 0;
            
            isFirstAudio = true;
            isFirstVideo = true;
            isFirstData = true;
            
            isFirstWriteAudio = true;
            isFirstWriteVideo = true;
            isFirstWriteData = true;

            qtContext = null;
            audioTrack = null;
            videoTrack = null;
            dataTrack = null;
            
            sendUnsupportedAudioCodecWarning = true;
            sendUnsupportedVideoCodecWarning = true;
            
            appendDuration = 0;
    	}
    }

    /**
     * Finishes the file and detaches the listener that startRecording registered.
     */
    public void workStop()
    {
    	synchronized(writeLock)
    	{
    		closeFile();
        	
        	if (this.streamNotifier != null)
        	{
        		stream.removeClientListener(this.streamNotifier);
        		this.streamNotifier = null;
        	}
    	}
    }
    
    protected List<AMFPacket> getPlayPackets() 
    {
    	return stream.getPlayPackets();
    }
    
    /**
     * Example resume: lastSeq=105 and the first packet's seq is 100 give offset 6, so writing
     * resumes at index 6. A lastSeq older than the list gives a negative offset, clamped to 0. If
     * offset reaches numPackets, nothing is new.
     */
    public void work()
    {
    	synchronized(writeLock)
    	{
	    	if (stream == null || !isOpen())
	    		return;
	    	
	    	List<AMFPacket> packets = getPlayPackets();
	    	if (packets == null)
	    		return;
	    	
            int numPackets = packets.size();
            if (numPackets == 0)
                return;
            
    		AMFPacket packet = null;
    		
            packet = packets.get(0);  
            
            long startSeq = packet.getSeq();
            int offset;
            
            if (lastSeq == -1)
            	offset = 0;
            else
            	offset = (int) (lastSeq - startSeq + 1);
            
            if (offset < 0)
            	offset = 0;
            
            if (offset < numPackets)
            {
                if (timecodeOffset == -1)
                {
                    // Scans from newest to oldest, so the start is the latest eligible packet.
                    // Without start-on-key-frame, that is the newest audio or video packet.
                    // Otherwise it is the newest video key frame. If no video has been seen by the
                    // time more than 20 audio/video packets are counted, the audio packet reached
                    // at that point is used instead; e.g. 25 audio-only packets start at the 21st
                    // from the end.
                    for (int i = numPackets - 1; i >= 0; --i)
                    {
                        packet = packets.get(i);
                        int type = packet.getType();
                        if (type == 9 || type == 8) // video or audio
                        {
                            ++startTotalFrames;
                            if (isStartOnKeyFrame())
                            {
                                if (type == 9)
                                {
                                    ++startVideoFrames;
                                    packet.getFirstByte();
                                    if (FLVUtils.isVideoKeyFrame(packet))
                                    {
                                        offset = i;
                                        timecodeOffset = packet.getAbsTimecode();
                                        break;
                                    }
                                }
                                else
                                {
                                	if (startVideoFrames == 0 && startTotalFrames > 20)
                                	{
                                        offset = i;
                                        timecodeOffset = packet.getAbsTimecode();
                                        break;
                                	}
                                }
                            }
                            else
                            {
                                offset = i;
                                timecodeOffset = packet.getAbsTimecode();
                                break;
                            }
                        }
                    }
                }

                // If no start was found, lastSeq stays -1 and the next call searches the whole
                // list again.
                if (timecodeOffset >= 0)
                {
                	long adjTimecode = 0;
                    for (int i = offset; i < numPackets; ++i)
                    {
                        packet = packets.get(i);
                        
                        int type = packet.getType();

                        // Updated for every packet, including skipped ones, so the next call does
                        // not revisit them.
                        lastSeq = packet.getSeq();

                        byte[] buffer = packet.getData();
                        int size = packet.getSize();

                        // quick continue if we don't want the data packet (AMF msgs)
                        if (!isRecordData() && type != 9 && type != 8)
                            continue;

                        // don't write out 0 length buffer sizes
                        if (size <= 0)
                            continue;

                        int firstByte = packet.getFirstByte();
                        boolean sendFrame = true;
                        
                        // skip video until the first key frame has been seen
                        if (waitForKeyFrame && type == 9)
                        {
                        	sendFrame = false;
                            if (FLVUtils.isVideoKeyFrame(packet))
                            {
                            	sendFrame = true;
                            	waitForKeyFrame = false;
                            }
                        }

						// For AVC, only packets whose second byte is 1 are written; codec setup is
						// read from the stream by extractH264CodecInfoFromStream instead of from
						// these packets.
						if (type == 9 && size >= 2)
						{
							int secondByte = packet.getSecondByte();

							if (size == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
							{
								sendFrame = false;
							}
							
							int videoCodecID = FLVUtils.getVideoCodec(firstByte);
							if (videoCodecID == 7) // avc
							{
								if (secondByte != 1)
								{
									sendFrame = false;
								}
							}
						}

						// For AAC, likewise, only packets whose second byte is 1 are written.
						if (type == 8 && size >= 2)
						{
							int secondByte = packet.getSecondByte();
							
							int audioCodecID = FLVUtils.getAudioCodec(firstByte);
							if (audioCodecID == 10) // aac
							{
								if (secondByte != 1)
								{
									sendFrame = false;
								}
							}
						}

                        if (sendFrame)
                        {
		                	// Example: timecodeOffset=5000 and an absolute timecode of 5040 give
		                	// 40. Packets older than the start are negative and are skipped.
		                	adjTimecode = packet.getAbsTimecode() - timecodeOffset;
		                	if (adjTimecode >= 0)
		                	{
		                		lastTC = adjTimecode + startTC;
		                		
		                        // Only AAC (10) and MP3 (2) audio is written; any other codec is
		                        // dropped after a single warning.
		                        if (type == 8)
		                        {
		        					int audioCodecID = FLVUtils.getAudioCodec(firstByte);
		        					if (audioCodecID != 10 && audioCodecID != 2) // aac : mp3
		        					{
		        						if (sendUnsupportedAudioCodecWarning)
		        						{
		        							String formatStr = MediaUtils.audioCodecTypeToString(audioCodecID);
		            				        WMSLoggerFactory.getLogger(MediaWriterH264.class).warn("MediaWriterH264: Unsupported audio format for MP4 container: " + formatStr);
		            				        sendUnsupportedAudioCodecWarning = false;
		            					}
		        					}
		        					else
		        					{
		        						if (isFirstAudio)
		        						{
		        							if (audioCodecID == 10) // aac
		        							{
		        								audioPacketDataOffset = 2;

		        								if (audioTrack == null)
		        									audioTrack = qtContext.getAudioTrack();
		                                		
		                                		QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, packet.getAbsTimecode());
		        							}
		        							else if (audioCodecID == 2) // mp3
		        							{
		        								if (audioTrack == null)
		        									audioTrack = qtContext.getAudioTrack();
		                                		QTWriterUtils.extractMP3CodecInfoFromPacket(buffer, audioTrack);
		        							}
		        							isFirstAudio = false;
		        						}
		        						
		        						// The first written audio sample is placed at 0 even if it
		        						// arrived later; e.g. adjusted timecodes 40, 63 are
		        						// written as 0, 63.
		        						if (isFirstWriteAudio)
		        						{
		        							adjTimecode = 0;
		        							isFirstWriteAudio = false;
		        						}
		        						
		                                // Skips audioPacketDataOffset header bytes, so an AAC
		                                // buffer of size 300 writes 298 bytes starting at index 2.
		                                audioTrack.addPacket( outf, buffer, audioPacketDataOffset, size - audioPacketDataOffset, false, audioTrack.millisToTimecode(adjTimecode));
		        					}
		                        }
		                        else if (type == 18 || type == 15) // AMF0 or AMF3 data
		                        {
		                        	// If the context has no data track, isFirstData stays true and
		                        	// setup is retried on each data packet.
		                        	if (isFirstData)
		                        	{
		                        		if (dataTrack == null)
		                        			dataTrack = qtContext.getDataTrack();
		                        		if (dataTrack !=null)
		                        		{
			                            	QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			                            	codecConfig.addDataType("amf0");
			                            	codecConfig.addDataType("amf3");
			                            	dataTrack.addCodecConfig(codecConfig);
			                            	
		    								dataTrack.setSampleType(3);
		    								dataTrack.setTimescale(1000);
		    								
		    								isFirstData = false;
		                        		}
		                        	}

		                        	// Without a data track the packet is dropped.
		                        	if (dataTrack == null)
		                        		continue;

		                        	// The first data sample written is a timing-coordinate packet
		                        	// at timecode 0, added before any cue data.
		                        	if (isFirstWriteData)
		                        	{
		                        		byte[] dataBuff = dataTrack.getOnTimeCoordInfoPacket(0.0);       
		                        		if (dataBuff != null)
		                        			dataTrack.addPacket(outf, dataBuff, 0, dataBuff.length, false, dataTrack.millisToTimecode(0));
		                        		
		                        		isFirstWriteData = false;
		                        	}

									// Cue point timecodes are rewritten relative to the whole
									// file. For example, appendDuration=60000 and adjTimecode=1500
									// give 61500, while the sample itself is still placed at 1500.
									AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, adjTimecode + appendDuration);
									if (newPacket != null)
									{											
										packet = newPacket;
										buffer = packet.getData();
										size = packet.getSize();
									}

		                            dataTrack.addPacket(outf, buffer, 0, size, false, dataTrack.millisToTimecode(adjTimecode));
		                        }
		                        else if (type == 9)
		                        {
		        					// Only AVC video is written; any other codec is dropped after
		        					// a single warning.
		        					int videoCodecID = FLVUtils.getVideoCodec(firstByte);
		        					if (videoCodecID != 7) // avc
		        					{
		        						if (sendUnsupportedVideoCodecWarning)
		        						{
		        							String formatStr = MediaUtils.videoCodecTypeToString(videoCodecID);
		        				            WMSLoggerFactory.getLogger(MediaWriterH264.class).warn("MediaWriterH264: Unsupported video format for MP4 container: " + formatStr);
		        				            sendUnsupportedVideoCodecWarning = false;
		        					    }
		        					}
		        					else
		        					{ 
		        						if (isFirstVideo)
		        						{
		        							if (videoCodecID == 7) // avc
		        							{
		        								videoPacketDataOffset = 5;
		        								
		        								if (videoTrack == null)
		        									videoTrack = qtContext.getVideoTrack();
		                                		
		                                		QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, packet.getAbsTimecode());
		        							}
		        							isFirstVideo = false;		        						
		        						}
		        						
		        						if (isFirstWriteVideo)
		        						{
		        						    // Unlike audio, the first video sample is moved to 0
		        						    // only when moveFirstVideoFrameToZero is set.
		        						    if (moveFirstVideoFrameToZero)
		        						    	adjTimecode = 0;
		        							isFirstWriteVideo = false;
		        						}

		        						long ctts = 0;
		        						if (videoCodecID == 7 && size > 5) // avc
		        						{
		        							// The AVC composition offset in milliseconds, which is
		        							// the difference between PTS and DTS.
		        							long compositionOffset = FLVUtils.getVideoTimecodeOffset(buffer);
		        							if (compositionOffset != 0)
		        							{
		        								long cpts = adjTimecode + compositionOffset;
		        								// Both times are converted to track units before
		        								// subtracting. Example: adjTimecode=1000 and offset
		        								// 66 give ctts = millisToTimecode(1066) -
		        								// millisToTimecode(1000).
		        								ctts = videoTrack.millisToTimecode(cpts) - videoTrack.millisToTimecode(adjTimecode);
		        							}
		        						}

		        						// The key frame flag is passed with each sample, so key
		        						// frames are recorded as sync points in the track.
		        						boolean isKey = FLVUtils.isVideoKeyFrame(packet);
		                                videoTrack.addPacket(outf, buffer, videoPacketDataOffset, (size-videoPacketDataOffset), isKey, videoTrack.millisToTimecode(adjTimecode), ctts);
		                            }
		                        }
                            }		                	
                        }
                    }
                }
            }
    	}
    }
}
