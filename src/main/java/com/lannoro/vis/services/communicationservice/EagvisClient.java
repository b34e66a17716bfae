/*
 * Serves one accepted phone connection. It reads a byte stream framed as a fixed-size JSON header
 * of EagvisGlobal.headerLength bytes followed by BodyLength bytes of body, and turns each frame
 * into an app or service command, an opened URL, a JSON result for a waiting callback, or a file
 * saved under the external storage EAGVIS folder. The constructor starts two tasks on a two-thread
 * pool: ReceiveThread feeds every read into handleData, and a heartbeat loop probes the phone.
 * handleData and dispatchStream share the per-frame fields (header, pushFlag, bodyLength,
 * receivedLength, expectingHeader) and recurse on leftover bytes when one read holds the end of
 * one frame and the start of the next; resetRequest returns those fields to the expect-header
 * state. sendRequest writes frames the other way and keeps callbacks by request ID, and either
 * task can end the connection through disconnect, which clears the phone's preference entry and
 * broadcasts it offline.
 */
package com.lannoro.vis.services.communicationservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import com.lannoro.vis.global.classes.EagvisApplication;
import com.lannoro.vis.services.communicationservice.EagvisEnum.FileType;
import com.lannoro.vis.services.communicationservice.EagvisEnum.HandActivateFlag;
import com.lannoro.vis.services.communicationservice.EagvisEnum.PushDataFlag;
import com.lannoro.vis.services.communicationservice.EagvisEnum.StreamBodyFlag;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 客户端套接字
 */

public class EagvisClient {

	/**
	 * Remote phone socket; disconnect sets it to null, after which getRemoteIp and getPort throw.
	 */
	private Socket socket = null;

	/**
	 * 异步返回
	 */
	private Map<String, IResponseResult> callbacks = new HashMap<String, IResponseResult>();

	/**
	 * 手机端昵称
	 */
	private String nick = "未知游客";

	/**
	 * 手机Mac地址
	 */
	private String mac = "";

	/**
	 * Phone login ID from the NAME frame; it reaches the preferences entry only when a later
	 * saveSharedInfo runs.
	 */
	private String loginId = "";

	/**
	 * Exactly two threads: one for ReceiveThread and one for the heartbeat loop, both submitted in
	 * the constructor; either side may shut the pool down on disconnect.
	 */
	public final ExecutorService executor = Executors.newFixedThreadPool(2);

	/**
	 * 当前客户端是否已初始化
	 */
	private boolean ready;

	/**
	 * 断开连接标志
	 */
	boolean closed = false;

	/**
	 * 开始时间
	 */
	long startTime = 0l;

	/**
	 * 套接字连接状态
	 */
	boolean connected = true;

	// 请求
	// 请求标志
	private PushDataFlag pushFlag;// 数据推送类型标志
	/**
	 * Set from the header in handleJson; handleData uses a local of the same name, so ACTIVITY and
	 * SERVICE commands leave this field untouched.
	 */
	private HandActivateFlag handFlag = null;// 数据接收类型
	/**
	 * ACTION_FILTER of the last REQUEST header that had an ACTIVITY or SERVICE flag, passed on to
	 * EagvisGlobal.dispatchCommand.
	 */
	private String actionFilter = "";// 动作action

	/**
	 * JSON of the frame in progress; read by dispatchStream, handleJson and finishFile, and set to
	 * null by resetRequest.
	 */
	private JSONObject header; // 头信息

	// 响应 or 请求
	private boolean expectingHeader = true;// 是否期待头信息
	/**
	 * True only inside the handleData call that parsed the header, so the FILESTREAM branch opens
	 * its output file on the first chunk of a frame and appends on later ones.
	 */
	private boolean headerParsed = false;// 解析头信息
	/**
	 * Bytes of a header that arrived split over reads; kept while shorter than headerLength and
	 * emptied once a full header can be cut.
	 */
	private byte[] partialHeader = new byte[0];// 尚未收完整的头信息

	// 数据长度
	private long bodyLength = 0;// 总长度
	/**
	 * Running receivedLength after each FILESTREAM chunk, so the last chunk can be split at
	 * bodyLength by subtracting the total before it.
	 */
	private List<Long> streamOffsets = null;// 记录每次接收流的大小

	// 文件对象
	private File savedFile = null;// 存储目录
	/**
	 * Open while a FILESTREAM frame is being written; closed by finishFile, and by the receive
	 * loop when a frame fails.
	 */
	private FileOutputStream fileOutput = null;// 输出流

	// 接收流的长度
	long receivedLength = 0;

	/**
	 * Counts consecutive failed probes within one checkHeartbeat call, from 1 up to 3.
	 */
	int heartbeatMisses = 1;// 记录心跳未能及时获取的数量

	// Socket共享数据
	private Editor prefsEditor;

	// Socket请求结果
	int requestCounter;

	/**
	 * 客户端初始化
	 * 
	 * @param clientSocket
	 */
	EagvisClient(Socket clientSocket) {
		requestCounter = 0;
		socket = clientSocket;
		ready = true;// 初始化就绪
		// 1.设置缓冲大小
		try {
			// 64 KB buffers in both directions; a failure here is only logged and the socket keeps
			// its defaults.
			socket.setSendBufferSize(1024 * 64);
			socket.setReceiveBufferSize(1024 * 64);
		} catch (SocketException e) {
			e.printStackTrace();
		}

		// 2.Socket共享数据初始化
		SharedPreferences spf = EagvisApplication.getInstance()
				.getSharedPreferences("onlineClients", Context.MODE_PRIVATE);
		// One editor is kept for the client's lifetime and saveSharedInfo writes through it, so it
		// must exist before the first save just below.
		prefsEditor = spf.edit();
		// Publishes the entry keyed by IP before any data is read, holding the default nick and an
		// empty MAC and login ID.
		saveSharedInfo();

		// 3.启动数据接收消息线程
		executor.submit(new ReceiveThread(socket, executor)); // 收消息线程

		// 4. 检测心跳，检测客户端是否处于在线状态，同时关闭线程池
		executor.submit(new Runnable() {

			@Override
			public void run() {
				Log.e("newClient", "心跳:");
				// 判断心跳，返回false时，执行下线操作，设置断开标志，同时关闭启动的所有线程。
				try {
					// Each round waits up to 3000 ms per probe inside checkHeartbeat plus this
					// 3000 ms sleep; the loop exits only when checkHeartbeat returns false, which
					// includes any exception it catches.
					while (checkHeartbeat()) {
						Thread.sleep(3000);
					}
					// 提示用户客户端下线
					Log.e("newClient", "客户端:" + getRemoteIp() + " 下线");
					Log.e("newClient", "WIFI断开，当前断开IP:" + getRemoteIp());
					// 关闭套接字已接收数据缓存清理
					if (!closed) {
						// 获取当前断开的客户端IP对应的缓存目录
						String targetFileDir = Environment
								.getExternalStorageDirectory().toString()
								+ "/EAGVIS/Temp";
						// Same Temp/<last IP segment> directory that dispatchStream uses for TEMP
						// files from this phone.
						targetFileDir += File.separator + getTempName();
						Log.e("newClient", "directory目录缓存清理中：" + targetFileDir);
						// 如果存在，清理
						File tempDir = new File(targetFileDir);// 下线处理
						// Deletion stops at the first entry that cannot be removed, so a partial
						// cleanup skips the completion log.
						if (deleteRecursive(tempDir)) {
							Log.e("newClient", "directory目录缓存清理完成:"
									+ targetFileDir);
						}
						// 下线广播
						disconnect();
						// Shutdown accepts no new tasks but does not stop the receive task; that
						// task ends when its read fails on the socket disconnect just closed.
						executor.shutdown();
					}
				} catch (InterruptedException e) {
					Log.e("newClient", "InterruptedException:" + e);
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("newClient", "下线异常不用管Exception:" + e);
				}
			}
		});
	}

	/**
	 * 手机IP
	 * 
	 * @return
	 */
	public String getRemoteIp() {
		// Throws once disconnect has set socket to null.
		return socket.getInetAddress().getHostAddress();
	}

	public String getNick() {
		return nick;
	}

	/**
	 * 设置手机昵称
	 * 
	 * @param nick
	 */
	public void setNick(String nick) {
		// Also rewrites the shared-preferences entry for this IP.
		this.nick = nick;
		// 更新共享数据
		saveSharedInfo();
	}

	/**
	 * 设置MAC
	 * 
	 * @param mac
	 */
	public void setMac(String mac) {
		this.mac = mac;
		// 更新共享数据
		saveSharedInfo();
	}

	public String getMac() {
		return mac;
	}

	public int getPort() {
		return ((InetSocketAddress) socket.getRemoteSocketAddress()).getPort();
	}

	public String getLoginId() {
		return loginId;
	}

	/**
	 * 设置loginID
	 * 
	 * @param loginId
	 */
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	/**
	 * 删除指定目录的文件或者文件夹,目录删除
	 * 
	 * @param file
	 * @return
	 */
	private boolean deleteRecursive(File file) {
		// Depth-first: children are removed before their parent, and false propagates up as soon
		// as any delete fails; a missing path is not a directory and its delete returns false.
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursive(new File(file, children[i]));
				if (!success) {
					return false;
				} else {
					Log.e("newClient", "成功删除一个文件：" + children[i]);
				}
			}
		}
		return file.delete(); // 当前目录删除
	}

	/**
	 * 数据处理
	 * 
	 * @param bufferBytes
	 * @param bufferLength
	 * @throws IOException
	 * @throws JSONException
	 */
	private synchronized void handleData(byte[] bufferBytes, int bufferLength)
			throws RemoteException, IOException, JSONException {
		// Two states: at a frame boundary the bytes start with a header; otherwise they are more
		// body for the frame that header describes.
		if (expectingHeader) {
			// 头信息不完整时先保存，与后续数据拼接后再解析
			byte[] joined = new byte[partialHeader.length + bufferLength];
			// Worked case, if headerLength were 512: a 300-byte read is kept in partialHeader and
			// the method returns; a following 400-byte read joins to 700 bytes, of which 512
			// become the header and 188 go to otherBytes.
			System.arraycopy(partialHeader, 0, joined, 0, partialHeader.length);
			System.arraycopy(bufferBytes, 0, joined, partialHeader.length, bufferLength);
			partialHeader = joined.length < EagvisGlobal.headerLength ? joined : new byte[0];
			if (partialHeader.length > 0)
				return;
			// From here the joined bytes stand in for the read, so bytes held from earlier reads
			// count toward bufferLength.
			bufferBytes = joined;
			bufferLength = joined.length;
			expectingHeader = false;
			headerParsed = true;
			// 拆分bufferBytes，区分头信息和消息数据
			byte[] jsonBytes = new byte[EagvisGlobal.headerLength];
			// otherBytes is empty when a read ends exactly at the end of the header.
			byte[] otherBytes = new byte[bufferLength - EagvisGlobal.headerLength];
			System.arraycopy(bufferBytes, 0, jsonBytes, 0, EagvisGlobal.headerLength);
			System.arraycopy(bufferBytes, jsonBytes.length, otherBytes, 0,
					bufferLength - EagvisGlobal.headerLength);

			Log.e("newClient", "第一次头信息:" + new String(jsonBytes));
			String jsonString = new String(jsonBytes);
			// trim strips trailing padding such as the zero bytes sendRequest leaves after its
			// JSON, because String.trim removes every char at or below U+0020.
			jsonString = jsonString.trim();// 过滤空格
			header = new JSONObject(jsonString);
			if (header != null) {
				// BodyLength counts body bytes only, excluding the header.
				bodyLength = Long
						.parseLong(header.get("BodyLength").toString());
				PushDataFlag pushFlag = PushDataFlag.valueOf(header.get("PushFlag")
						.toString());
				Log.e("newClient", "PushFlag:" + pushFlag);
				// ACTIVITY and SERVICE requests are dispatched straight from the header and body
				// here, and the general switch below still passes otherBytes to dispatchStream
				// afterward.
				if (pushFlag == PushDataFlag.REQUEST) {// 请求数据
					HandActivateFlag handFlag = HandActivateFlag.valueOf(header
							.getString("HandActivateFlag"));
					Log.e("newClient", "HandActivateFlag值：" + handFlag);
					if (handFlag == HandActivateFlag.ACTIVITY
							|| handFlag == HandActivateFlag.SERVICE) {
						String action = header.getString("ACTION_FILTER");
						String packageName = header
								.getString("PackageName");
						actionFilter = action;
						String jsonStr = new String(otherBytes);
						switch (handFlag) {
						case ACTIVITY:
							// Total frame size, compared with the bytes in hand to tell apart a
							// complete frame, a frame followed by part of the next one, and a
							// frame still arriving.
							int length = (int) bodyLength + EagvisGlobal.headerLength;
							Log.e("newClient", "length：" + length
									+ "    bufferLength:" + bufferLength);
							// Exact fit, e.g. BodyLength 40 in a read of headerLength plus 40
							// bytes: the whole remainder is the command.
							if (length == bufferLength)// JSON总长度等于实际总长度
							{
								Log.e("newClient",
										"==================JSON总长度等于实际总长度==================");
								Log.e("newClient", "executeCommand准备进入");
								EagvisGlobal.dispatchCommand(EagvisApplication.getInstance(),
										0, packageName,
										actionFilter, jsonStr);
								Log.e("newClient", "executeCommand执行完成");
							} else if (length < bufferLength)// JSON总长度小于实际总长度
							{
								Log.e("newClient",
										"==================JSON总长度小于实际总长度==================");
								Log.e("newClient", "传送的命令：" + jsonStr);
								// More than one frame in this read, e.g. BodyLength 40 with 100
								// bytes in otherBytes: the first 40 are the command and the other
								// 60 are parsed as the next header by the recursive call.
								byte[] bodyBytes = new byte[(int) bodyLength];
								System.arraycopy(otherBytes, 0, bodyBytes, 0,
										(int) bodyLength);
								// 执行截取出的命令
								Log.e("newClient", "executeCommand准备进入");
								Log.e("newClient", "" + new String(bodyBytes));
								EagvisGlobal.dispatchCommand(EagvisApplication.getInstance(),
										0, packageName,
										actionFilter, new String(bodyBytes));
								Log.e("newClient", "executeCommand执行完成");

								// Must be set before the recursive handleData so the surplus is
								// parsed as a new header and not as body.
								expectingHeader = true;

								int surplusLength = otherBytes.length - bodyBytes.length;
								byte[] surplusBytes = new byte[surplusLength];
								Log.e("newClient", "other长度：" + surplusBytes.length);
								System.arraycopy(otherBytes, bodyBytes.length,
										surplusBytes, 0, surplusLength);
								Log.e("newClient", "JOSN多出来的流命令:"
										+ new String(surplusBytes));

								// 多出的流命令执行
								if (surplusBytes.length > 0) {
									handleData(surplusBytes, surplusBytes.length);
									// Returning skips the dispatch switch below, so this frame's
									// otherBytes are not also fed to dispatchStream.
									return;
								}
							}
							// When the frame is longer than this read, this branch dispatches
							// nothing.
							break;
						case SERVICE:// 控制车机端服务
							// Mode 1 routes to a service and mode 0 above to an activity; this
							// case sends all of otherBytes without checking it against BodyLength.
							EagvisGlobal.dispatchCommand(EagvisApplication.getInstance(),
									1, packageName,
									actionFilter, jsonStr);
							break;
						default:
							break;
						}
					}

				}

				// Stored so later body-only reads of this frame take the same path.
				this.pushFlag = pushFlag;
				switch (this.pushFlag) {
				case REQUEST:
					Log.e("newClient", "start doRequestStream" + header);
					doRequestStream(otherBytes, this.pushFlag);
					break;
				case RESPONSE:
					Log.e("newClient", "start doResponseStream");
					doResponseStream(otherBytes, this.pushFlag);
					break;

				default:
					Log.e("newClient", "解析头信息出错，无法执行 doResponseStream");
					break;
				}
			}
		} else {
			// 后续数据包，沿用上次头信息中的推送类型
			headerParsed = false;
			// Copies exactly bufferLength bytes because the receive buffer is reused and may hold
			// stale bytes past this read.
			byte[] others = new byte[bufferLength];
			System.arraycopy(bufferBytes, 0, others, 0, bufferLength);
			// With no frame in progress pushFlag is null and this switch throws
			// NullPointerException, which the receive loop handles by resetting the parse state.
			switch (this.pushFlag) {
			case REQUEST:
				doRequestStream(others, this.pushFlag);
				break;
			case RESPONSE:
				Log.e("newClient", "start doResponseStream");
				doResponseStream(others, this.pushFlag);
				break;
			default:
				Log.e("newClient", "解析头信息出错，无法执行 doResponseStream");
				break;
			}
		}
	}

	/**
	 * 推送数据请求
	 * 
	 * @param others
	 * @param pushFlag
	 * @throws IOException
	 * @throws JSONException
	 */
	private void doRequestStream(byte[] others, PushDataFlag pushFlag)
			throws RemoteException, IOException, JSONException {
		// 解析流为执行动作
		dispatchStream(others, pushFlag);
	}

	/**
	 * 推送数据响应
	 * 
	 * @param others
	 * @param pushFlag
	 * @throws IOException
	 * @throws JSONException
	 */
	private void doResponseStream(byte[] others, PushDataFlag pushFlag)
			throws RemoteException, IOException, JSONException {
		// 解析流为执行动作
		dispatchStream(others, pushFlag);
	}

	/**
	 * 解析流为指定的动作
	 * 
	 * @param streamBytes
	 * @param pushFlag
	 * @throws IOException
	 * @throws JSONException
	 * @throws RemoteException
	 */
	private void dispatchStream(byte[] streamBytes, PushDataFlag pushFlag)
			throws RemoteException, IOException, JSONException {

		// 流数据接收成功，区分接收类型
		if (header != null) {
			// BodyFlag picks the handler; an unknown name makes valueOf throw
			// IllegalArgumentException, which ends the frame through the receive loop's reset.
			StreamBodyFlag bodyFlag = StreamBodyFlag.valueOf(header.get(
					"BodyFlag").toString());
			switch (bodyFlag) {
			case URL:
				// The body is taken as URL text in the platform default charset; the new-task flag
				// is required because the activity is started from the Application context, not
				// from an Activity.
				String url = new String(streamBytes);
				Log.e("newClient", "url: " + url);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				EagvisApplication.getInstance().startActivity(intent);
				// Ends the frame at once, so the whole URL must have arrived in this read.
				resetRequest(header.get("RequestID").toString());
				break;
			case JSON:
				handleJson(streamBytes, pushFlag);
				break;
			case FILESTREAM:
				// 根据头信息设置目录
				String targetFileDir = Environment
						.getExternalStorageDirectory().toString()
						+ "/EAGVIS";
				Log.e("newClient", "FILESTREAM开始接收数据");
				// The file is opened only when PushCount is 0 or -2 and this is the header's own
				// call; every other chunk appends to the file already open.
				int pushCount = Integer.parseInt(header.get("PushCount")
						.toString());
				if ((pushCount == 0 || pushCount == -2) && headerParsed) {
					streamOffsets = new ArrayList<Long>();// 复位流长度集合
					FileType fileType = FileType.valueOf(header.get(
							"FileType").toString());
					switch (fileType) {
					case MOVIES:
						targetFileDir += File.separator + "Movies";
						break;
					case MUSIC:
						targetFileDir += File.separator + "Music";
						break;
					case PICTURES:
						targetFileDir += File.separator + "Pictures";
						break;
					case SYN:
						targetFileDir += File.separator + "Syn";
						break;
					case TEMP:
						targetFileDir += File.separator + "Temp";
						break;
					case OTHER:
						targetFileDir += File.separator + "Other";
						break;
					default:
						break;
					}
					// 临时文件
					if (fileType == FileType.TEMP) {
						Log.e("newClient", "创建文件夹:" + getTempName());
						targetFileDir += File.separator + getTempName();
					}
					File tempDir = new File(targetFileDir);
					// 目录创建
					if (!tempDir.exists()) {
						tempDir.mkdirs();
					}
					// 获取文件名
					String fileName = header.get("FileName").toString();
					Log.e("newClient", "FileName:" + fileName);
					// 存储文件对象
					File targetFile = new File(tempDir.getAbsoluteFile()
							+ File.separator + fileName);
					String basePath = tempDir.getCanonicalPath() + File.separator;
					// Canonical paths resolve ".." and links, so a FileName such as "../x" that
					// leads out of tempDir is rejected before any file is created.
					if (!targetFile.getCanonicalPath().startsWith(basePath)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					// finishFile does not read this field; it rebuilds the path from the header.
					savedFile = targetFile;
					Log.e("newClient", "文件存储路径:" + savedFile.getPath());

					// 初始化写文件流
					fileOutput = new FileOutputStream(savedFile);
					// 清空输出流
					fileOutput.flush();
					Log.e("newClient", "开始接收文件,初始化...");
				}
				// 继续往后接收,已完成的接收计数
				receivedLength += streamBytes.length;
				// While the running total stays below BodyLength, the whole chunk is file data.
				if (bodyLength > receivedLength) {
					Log.e("newClient", "实际存储长度：" + streamBytes.length);
					fileOutput.write(streamBytes);
					Log.e("newClient", "开始write stream...");
					Log.e("newClient", "文件总长度：" + receivedLength);
				}
				// Recorded after adding, so the last entry is the total including this chunk and
				// the one before it is the total before it.
				streamOffsets.add(receivedLength);
				Log.e("newClient", "重新第一次" + bodyLength + ":   "
						+ receivedLength);
				// 接收完成,保存文件路径
				if (bodyLength == receivedLength) {
					// 拷贝当前流内容
					fileOutput.write(streamBytes);
					// Exact end: the chunk was written in full just above, then finishFile closes
					// the file and resets the frame state.
					finishFile();
					if (fileOutput != null) {
						fileOutput.close();
					}
				}// 多出
				else if (bodyLength < receivedLength) {
					// The chunk crosses the end of the file and carries the start of the next
					// frame; only chunks longer than one header length are split here.
					if (streamBytes.length > EagvisGlobal.headerLength) {
						// 取上一个开始接收流的长度
						int lastIndex = streamOffsets.size();
						int previousIndex = lastIndex - 2;
						// 当接收一个大流文件时并且拿到所有数据
						if (lastIndex != 1) {
							Long previousStreamLength = streamOffsets
									.get(previousIndex);
							Log.e("newClient", "previousStreamLength: "
									+ previousStreamLength);
							Long remainingLength = bodyLength
									- previousStreamLength;
							// 获取实际存储长度
							Log.e("newClient", "remainingLength: "
									+ remainingLength);
							byte[] finalBinBytes = new byte[remainingLength
									.intValue()];
							// 获取流开始位置到当前位置前的数组应有的长度
							System.arraycopy(streamBytes, 0, finalBinBytes, 0,
									remainingLength.intValue());
							Log.e("newClient", "实际存储长度："
									+ streamBytes.length);
							fileOutput.write(finalBinBytes);
							Log.e("newClient", "开始write stream...");
							Log.e("newClient", "文件总长度：" + receivedLength);
							// 剩下的流命令多出的几何
							int surplusLength = (int) (receivedLength - bodyLength);
							Log.e("newClient",
									"重新第一次"
											+ bodyLength
											+ ":   "
											+ (previousStreamLength + remainingLength
													.intValue()));
							// finishFile runs resetRequest, so expectingHeader is true and
							// receivedLength zero before the surplus goes back into handleData as
							// a new header.
							finishFile();
							// 剩余流
							byte[] surplusBytes = new byte[surplusLength];
							// 多出的部分
							System.arraycopy(streamBytes,
									remainingLength.intValue(), surplusBytes, 0,
									surplusLength);
							Log.e("newClient", "多出来的流命令:"
									+ new String(surplusBytes));
							handleData(surplusBytes, surplusBytes.length);

						} // 如果接收长度小于buffer，说明流数据很少，直接clear，然后进入接收命令、或是流分支
						else {
							// Whole file in one chunk, e.g. BodyLength 300 in a 500-byte read: 300
							// bytes are written and the 200 from offset 300 are parsed again.
							byte[] finalBinBytes = new byte[(int) bodyLength];
							// 当前包接收完成,开始截取多余部分
							System.arraycopy(streamBytes, 0, finalBinBytes, 0,
									(int) bodyLength);
							fileOutput.write(finalBinBytes);
							// 存入多出的部分
							int surplusLength = (int) (receivedLength - bodyLength);
							long startIndex = bodyLength;
							finishFile();
							byte[] surplusBytes = new byte[surplusLength];
							System.arraycopy(streamBytes, (int) startIndex,
									surplusBytes, 0, surplusLength);
							Log.e("newClient", "多出来的流命令:"
									+ new String(surplusBytes));
							handleData(surplusBytes, surplusBytes.length);
						}
					}

				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 重设文件接收标记参数到初始状态
	 */
	private void resetRequest(String requestID) {
		// Returns every per-frame field to the expect-header state; fileOutput and streamOffsets
		// are left as they are.
		pushFlag = null;
		handFlag = null;
		header = null;
		headerParsed = false;
		bodyLength = 0;
		expectingHeader = true;
		receivedLength = 0;
		Log.e("newClient", "重新第一次");
		// 重置请求映射集合、重置代理集合
		IResponseResult iResponseResult = callbacks.get(requestID);
		if (iResponseResult != null) {
			callbacks.remove(requestID);
			Log.e("newClient", "IResponseResult回调已销毁");
		} else {
			pushFlag = null;
			handFlag = null;
			header = null;
			headerParsed = false;
			bodyLength = 0;
			expectingHeader = true;
			receivedLength = 0;
		}
	}

	public void handleJson(byte[] binBytes, PushDataFlag pushFlag)
			throws RemoteException, JSONException {
		// Body text in the platform default charset, trimmed of surrounding whitespace.
		String jsonString = new String(binBytes);
		jsonString = jsonString.trim();// 过滤空格
		Log.e("newClient", "jsonString：" + jsonString);

		// Also stores the flag in the field, replacing any earlier value.
		handFlag = HandActivateFlag.valueOf(header.getString("HandActivateFlag"));
		// NAME frames register the phone: Nick, Mac and LoginID are all required, and getString
		// throws JSONException when one is missing.
		if (handFlag == HandActivateFlag.NAME) {
			JSONObject json = new JSONObject(jsonString);
			String nickName = json.getString("Nick");
			// An empty nick is replaced with the default visitor name before it is stored and
			// broadcast.
			if (nickName.equals("") || nickName == null) {
				nickName = "未知游客";
			}
			// setNick and setMac each rewrite the preferences entry, while setLoginId only sets
			// the field.
			setNick(nickName);
			setMac(json.getString("Mac"));
			setLoginId(json.getString("LoginID"));

			// 构建广播,刷新连接listview
			Intent intent = new Intent();
			// The "monitor" broadcast with flag "online", name and ip lets listeners add this
			// phone; disconnect sends the matching "offline".
			intent.setAction("monitor");
			intent.putExtra("flag", "online");
			intent.putExtra("name", nickName);
			intent.putExtra("ip", getRemoteIp());
			EagvisApplication.getInstance().sendBroadcast(intent);
			Log.e("newClient", "上线广播发送当前连接鹰信人昵称：" + nickName);
		} else if (pushFlag == PushDataFlag.RESPONSE) {
			Log.e("newClient", "向车机端返回数据！");
			// 返回车机端处理数据返回消息
			String messageID = header.get("RequestID").toString();
			// 获取响应代理类,得到返回结果后执行callbackResult
			IResponseResult iResponseResult = callbacks.get(messageID);
			// A response is matched to its request by RequestID, the ID sendRequest returned and
			// stored with the callback; when the body spans several reads, each read calls
			// onResult with only that part.
			Log.e("newClient", "IResponseResult：" + iResponseResult);
			if (iResponseResult != null)
				iResponseResult.onResult(jsonString);
		}
		// 进度计数
		receivedLength += binBytes.length;
		Log.e("newClient", "长度：" + bodyLength + ":   " + receivedLength);
		// receivedLength adds this read's bytes, so a body spread over several reads ends the
		// frame only when the total reaches BodyLength.
		if (bodyLength <= receivedLength) {// 发送完成后销毁已存在的回调消息
			resetRequest(header.get("RequestID").toString());
		}
	}

	/**
	 * 文件接收完成
	 * 
	 * @throws IOException
	 * @throws JSONException
	 */
	public void finishFile() throws IOException, JSONException {
		// Must run while fileOutput is open and header still holds the file's fields; it ends by
		// calling resetRequest, which clears header.
		fileOutput.flush(); // 清空输出流
		fileOutput.close();
		Log.e("newClient", "文件总长度：" + receivedLength);
		Log.e("newClient", "接收文件完成...");

		// Msg is added to the header object only; this method does not send it anywhere.
		header.put("Msg", "文件接收成功");
		// 统计结束时间
		Log.e("newClient", "结束时间:" + System.currentTimeMillis());
		// startTime is set once when the receive thread starts, so this is the time since the
		// connection began, not since the file's first chunk.
		Log.e("newClient", "总用时:" + (System.currentTimeMillis() - startTime)
				+ "毫秒");

		// 判断文件类型，非TEMP文件调用默认应用打开
		// 根据头信息设置目录
		String sdcardPath = Environment.getExternalStorageDirectory()
				.toString();
		String targetFileDir = sdcardPath + "/EAGVIS";

		String fileName = header.get("FileName").toString();

		FileType fileType = FileType.valueOf(header.get("FileType")
				.toString());
		// Rebuilds the folder dispatchStream chose; TEMP files fall to the default case and are
		// not opened.
		switch (fileType) {
		case MOVIES:
			targetFileDir += File.separator + "Movies";
			break;
		case MUSIC:
			targetFileDir += File.separator + "Music";
			break;
		case PICTURES:
			targetFileDir += File.separator + "Pictures";
			break;
		case SYN:
			targetFileDir += File.separator + "Syn";
			break;
		case OTHER:
			targetFileDir += File.separator + "Other";
			break;
		default:
			break;
		}
		if (fileType == FileType.MOVIES || fileType == FileType.MUSIC
				|| fileType == FileType.PICTURES || fileType == FileType.OTHER
				|| fileType == FileType.SYN) {
			String filePath = targetFileDir + "/" + fileName;

			Log.e("newClient", "filePath:" + filePath);
			// 打开文件意图
			Intent intent = buildOpenIntent(filePath);
			EagvisApplication.getInstance().startActivity(intent);
		}
		// 销毁当前已保存到请求映射数据集合
		resetRequest(header.get("RequestID").toString());
	}

	/**
	 * 获取服务器缓存文件夹目录
	 * 
	 * @return
	 */
	public String getTempName() {
		String ip = getRemoteIp();
		if (ip != null) {
			return ip.substring(ip.lastIndexOf(".") + 1, ip.length());
		}
		return "TempMusic";
	}

	/**
	 * 心跳检测
	 * 
	 * @return
	 */
	private boolean checkHeartbeat() {
		try {
			String ip = getRemoteIp();
			boolean isReachable = InetAddress.getByName(ip).isReachable(
					3000);
			Log.e("newClient", "客户端IP" + ip + "发心跳---------:"
					+ isReachable + "   number:" + heartbeatMisses);

			// 发送心跳，接收错误次数+1且3次后，移除连接
			// 重新连接，连接错误次数清0
			if (isReachable) {
				// On success one urgent byte 0xFF goes out on the socket; if that write throws,
				// the catch returns false.
				socket.sendUrgentData(0xFF);// 给软硬件发送心跳
				Log.e("newClient", "向客户端IP" + ip + "发送心跳");
				heartbeatMisses = 1;
			} else {
				// Retries by recursion: starting at 1, two failed probes raise the count to 3 and
				// the third failure returns false, so three consecutive misses of up to 3000 ms
				// each mark the phone offline, while any success in between returns true.
				if (heartbeatMisses == 3) {
					heartbeatMisses = 1;
					return isReachable;
				} else {
					heartbeatMisses++;
					isReachable = checkHeartbeat();
				}
			}
			return isReachable;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 请求推送
	 * 
	 * @param sendString
	 * @param streamBodyFlag
	 *            流数据类型
	 * @param resultCallBack
	 *            结果回调
	 */
	public synchronized String sendRequest(String sendString,
			StreamBodyFlag streamBodyFlag, IResponseResult resultCallBack) {
		Log.e("newClient", "发送json数据到手机端");
		// The padding below is sized from the serialized length of the fields added before it.
		JSONObject requestHeader = new JSONObject();// 为了拼接json
		// 添加RequestID
		String requestID = String.valueOf(System.currentTimeMillis())
				+ requestCounter++;

		try {
			requestHeader.put("PushFlag", PushDataFlag.REQUEST);
			requestHeader.put("RequestID", requestID);
			requestHeader.put("BodyFlag", streamBodyFlag);// 字符流本质也是二进制流
			Log.e("newClient", "信息体标识：" + streamBodyFlag);
		} catch (JSONException e) {
			return "";// 不继续执行
		}
		try {
			// BodyLength is the byte count in the platform default charset, matching the getBytes
			// used for the body below.
			int bodyLength = sendString.getBytes().length;
			requestHeader.put("PushCount", -1);// 头信息加入推送次数，请求数据可能是多次
			requestHeader.put("BodyLength", bodyLength);
			// 长度不足时，在头信息中添加标志
			String flag = "";
			// Adding "Flag" with an n-character value grows the JSON by 10 + n characters (comma,
			// quoted key, colon, two quotes), so this n makes the header exactly headerLength
			// bytes when every character is single-byte; a fillSize of zero or less adds nothing.
			int fillSize = (EagvisGlobal.headerLength - requestHeader.toString().getBytes().length)
					- 10;
			for (int i = 0; i < fillSize; i++) {
				flag += "1";
			}
			requestHeader.put("Flag", flag);
			Log.e("newClient", "信息头：" + requestHeader.toString());
			// 信息体
			byte[] binBytes = sendString.getBytes();
			// 头信息
			byte[] jsonBytes = requestHeader.toString().getBytes();
			// 先复制json命令
			// 头信息
			byte[] paddedHeader = new byte[EagvisGlobal.headerLength];
			// 头信息和信息体
			byte[] message = new byte[paddedHeader.length + binBytes.length];
			// Bytes of paddedHeader after the JSON stay zero; a JSON longer than headerLength
			// makes this copy throw, and the catch returns an empty ID without sending.
			System.arraycopy(jsonBytes, 0, paddedHeader, 0, jsonBytes.length);
			System.arraycopy(paddedHeader, 0, message, 0, paddedHeader.length);
			System.arraycopy(binBytes, 0, message, paddedHeader.length, binBytes.length);
			Log.e("newClient", "信息头和信息体：" + new String(message));

			// 发送请求
			OutputStream out = socket.getOutputStream();
			// The whole frame is written in one call; the method is synchronized on this client,
			// the same lock as handleData, so two senders cannot interleave frames.
			out.write(message);
			out.flush();
			if (resultCallBack != null) {
				// Stored only after a successful write, so a failed send leaves no callback;
				// resetRequest removes it when the response frame ends.
				callbacks.put(requestID, resultCallBack);
			}
			Log.e("newClient", "发送数据到手机端成功");

		} catch (Exception e2) {
			Log.e("arraycopy map", e2.toString());
			// An empty return tells the caller nothing was sent.
			requestID = "";
		}
		return requestID;
	}

	public static Intent buildOpenIntent(String filepath) {
		Intent myIntent = null;
		File f = new File(filepath);
		if (!f.exists()) {
			return null;
		}
		// Extension is the text after the last dot, lowercased, e.g. "PHOTO.JPG" gives "jpg"; a
		// name without a dot is compared whole and falls to buildAnyIntent.
		String end = f
				.getName()
				.substring(f.getName().lastIndexOf(".") + 1,
						f.getName().length()).toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			myIntent = buildAudioIntent(filepath);
		} else if (end.equals("3gp") || end.equals("mp4") || end.equals("mov")) {
			myIntent = buildVideoIntent(filepath);
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			myIntent = buildImageIntent(filepath);
		} else if (end.equals("apk")) {
			myIntent = buildApkIntent(filepath);
		} else if (end.equals("ppt")) {
			myIntent = buildPptIntent(filepath);
		} else if (end.equals("xls")) {
			myIntent = buildExcelIntent(filepath);
		} else if (end.equals("doc")) {
			myIntent = buildWordIntent(filepath);
		} else if (end.equals("pdf")) {
			myIntent = buildPdfIntent(filepath);
		} else if (end.equals("chm")) {
			myIntent = buildChmIntent(filepath);
		} else if (end.equals("txt")) {
			myIntent = buildTextIntent(filepath, false);
		} else {
			myIntent = buildAnyIntent(filepath);
		}
		return myIntent;
	}

	public static Intent buildAnyIntent(String filePath) {
		Intent intent = new Intent();
		// The new-task flag is needed because these intents are started from the Application
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "*/*";
		// file URI of the path with a wildcard type, so no viewer is excluded by type.
		Uri uri = Uri.fromFile(new File(filePath));
		intent.setDataAndType(uri, type);
		return intent;
	}

	public static Intent buildApkIntent(String filePath) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		Uri uri = Uri.fromFile(new File(filePath));
		intent.setDataAndType(uri, type);
		return intent;
	}

	public static Intent buildVideoIntent(String filePath) {
		// Each typed builder below has this shape: ACTION_VIEW, default category, new-task flag
		// and a file URI with one fixed MIME type.
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		mediaIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		String type = "video/*";
		mediaIntent.setDataAndType(uri, type);
		return mediaIntent;
	}

	public static Intent buildAudioIntent(String filePath) {
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		mediaIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		String type = "audio/*";
		mediaIntent.setDataAndType(uri, type);
		return mediaIntent;
	}

	public static Intent buildImageIntent(String filePath) {
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		mediaIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		String type = "image/*";
		mediaIntent.setDataAndType(uri, type);
		return mediaIntent;
	}

	public static Intent buildPptIntent(String filePath) {
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		mediaIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		String type = "application/vnd.ms-powerpoint";
		mediaIntent.setDataAndType(uri, type);
		return mediaIntent;
	}

	public static Intent buildExcelIntent(String filePath) {
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		mediaIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		String type = "application/vnd.ms-excel";
		mediaIntent.setDataAndType(uri, type);
		return mediaIntent;
	}

	public static Intent buildWordIntent(String filePath) {
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		mediaIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		String type = "application/msword";
		mediaIntent.setDataAndType(uri, type);
		return mediaIntent;
	}

	public static Intent buildChmIntent(String filePath) {
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		mediaIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		String type = "application/x-chm";
		mediaIntent.setDataAndType(uri, type);
		return mediaIntent;
	}

	public static Intent buildTextIntent(String filePath, boolean isUriString) {
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		mediaIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String type = "text/plain";
		// isUriString为true时filePath按Uri字符串解析
		if (isUriString) {
			mediaIntent.setDataAndType(Uri.parse(filePath), type);
		} else {
			Uri uri = Uri.fromFile(new File(filePath));
			mediaIntent.setDataAndType(uri, type);
		}
		return mediaIntent;
	}

	public static Intent buildPdfIntent(String filePath) {
		Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
		mediaIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		String type = "application/pdf";
		mediaIntent.setDataAndType(uri, type);
		return mediaIntent;
	}

	/**
	 * 断开鹰信于车机连接
	 * 
	 * @return
	 */
	private boolean disconnect() {
		// Set first so the heartbeat task, on seeing it, skips its own cleanup and teardown.
		closed = true;
		// 1.通知程序下线
		Intent intent = new Intent();
		intent.setAction("monitor");
		intent.putExtra("flag", "offline");
		intent.putExtra("name", getNick());
		// Extras are read now because getRemoteIp throws once socket is nulled below; the
		// broadcast itself is sent only after the socket is closed.
		intent.putExtra("ip", getRemoteIp());
		// 2.清空当前客户端共享数据
		SharedPreferences spf = EagvisApplication.getInstance()
				.getSharedPreferences("onlineClients", Context.MODE_PRIVATE);
		Editor prefsEditor = spf.edit();
		prefsEditor.remove(getRemoteIp());
		// commit writes synchronously, so the entry is gone before the offline broadcast goes out.
		prefsEditor.commit();
		Log.e("newClient", "移除共享数据：" + getRemoteIp());
		// 3.在共享集合中根据ip判断当前客户端是否存在，清空该条记录
		EagvisGlobal.clients.remove(getRemoteIp());
		// 关闭当前Client
		try {
			// Closing makes the receive thread's blocked read throw, which ends its loop.
			socket.shutdownOutput();
			socket.close();
			socket = null;
			Log.e("newClient", "销毁 Socket 成功！");
		} catch (IOException e) {
			Log.e("newClient", "销毁 Socket 异常：" + e);
			socket = null;
		}
		// 发送广播通知客户端下线了
		EagvisApplication.getInstance().sendBroadcast(intent);
		Log.e("newClient", "下线广播已发送");
		Log.e("newClient", "下线客户端IP :" + intent.getStringExtra("ip"));
		// Always returns true; a failed close is only logged.
		return true;
	}

	/**
	 * 设置Socket共享数据
	 */
	private void saveSharedInfo() {
		// 设置共享数据
		JSONObject shareJson = new JSONObject();
		try {
			shareJson.put("Nick", getNick());
			shareJson.put("Mac", getMac());
			// Port is read from the live socket, so this method must not run after disconnect.
			shareJson.put("Port", getPort());
			shareJson.put("LoginID", getLoginId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 共享IP Key，代表全局唯一
		prefsEditor.putString(getRemoteIp(), shareJson.toString());
		// Keyed by IP, so a second client from the same IP overwrites this entry, and disconnect
		// of either one removes it.
		prefsEditor.commit();
		Log.e("newClient", "共享数据更新成功！key:" + getRemoteIp() + ":"
				+ shareJson.toString());
	}

	/**
	 * Socket数据接收线程
	 */
	class ReceiveThread extends Thread {

		/**
		 * The pool this task runs on, shut down when the stream ends.
		 */
		ExecutorService executor = null;// 上层引用
		InputStream input = null;// 输入流

		ReceiveThread(Socket clientSocket, ExecutorService executor) {
			try {
				this.executor = executor;
				// If the stream cannot be obtained, input stays null and run ends at its first
				// read.
				input = clientSocket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			startTime = System.currentTimeMillis();
			Log.e("newClient", "开始时间:" + startTime);
			Log.e("newClient", "新的socket开始等待接收数据");
			Log.e("newClient", "客户端IP :" + getRemoteIp() + "   已连接");
			// One buffer is reused for every read; handleData copies whatever it keeps.
			byte[] buffer = new byte[EagvisGlobal.receiveBufferSize];// 接收流
			DataInputStream dis = new DataInputStream(input);
			while (true) {
				// 锁住
				synchronized (this) {
					int realSize;
					try {
						// A read returns whatever has arrived, from one byte up to the buffer
						// size, so frame boundaries fall anywhere within a read and handleData
						// joins or splits accordingly.
						realSize = dis.read(buffer);
						if (realSize == -1) {
							// connected makes this teardown run once, just as the closed flag
							// guards the heartbeat task's side.
							if (connected) {
						        Log.e("newClient", "SOCKET断开，当前断开IP:" + getRemoteIp());
								disconnect();
								executor.shutdown();
								connected = false;
							}
							break;
						}
					} catch (Exception e) {
						// Any read error, including the one a closed socket raises, ends the loop
						// without calling disconnect here.
						break;
					}
					try {
						Log.e("newClient", "realSize:" + realSize);
						handleData(buffer, realSize);// 处理数据
						Log.e("run", "after read");
						System.gc();
					} catch (Exception e) {
						// 发生异常，重置参数，进入下次交互循环
						pushFlag = null;
						// A failed frame drops its parse state and closes any open file, so the
						// next read is taken as a new header.
						handFlag = null;
						header = null;
						headerParsed = false;
						bodyLength = 0;
						expectingHeader = true;
						receivedLength = 0;
						try {
							if (fileOutput != null)
								fileOutput.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						Log.e("newClient", "==================线程异常==============");
						e.printStackTrace();
					}
				}
			}
		}
	}
}
