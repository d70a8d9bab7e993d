/*
 * Drives a BLE link to a printer as a state machine: connecting, discovering services, reading
 * device-information characteristics, enabling notifications, negotiating the MTU, then moving
 * bytes both ways. GATT callbacks arrive on a Binder thread, are filtered against the current
 * connection and are posted as tasks, so all state handling runs through onStateMessage, which
 * sends each state to a helper method. Outgoing data is split into chunks sent one per write
 * callback, with one extra buffer held as pending. Incoming notification bytes go to a packet
 * handler that exists only while the channel is open. The gatt, device and packetHandler fields
 * are shared with other threads under the instance lock.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.ArrayUtils;
import com.syrovia.common.AppHelper;
import com.syrovia.common.Logger;
import com.syrovia.common.NumberUtils;
import com.syrovia.common.StateMachine;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataPacket;
import com.syrovia.data.PacketHandler;
import com.syrovia.printer.ExtendedDzPrinter;
import com.syrovia.printer.IDzPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class DataChannelBle extends StateMachine implements DataChannel, DataChannel.WriteSupport, DataChannel.RssiSupport {
	public static final Logger LOG = Logger.getLogger("Printer.DataChannelBLE");

	public Context context;

	public BluetoothGatt gatt;
	public PacketHandler packetHandler;

    public BluetoothDevice device;
    /**
     * Parsed from characteristic 2A28 of service 180A when notifications are set up, if still
     * null; its serviceUuid, mtuSize and writeInterval steer the choice of characteristics and the
     * MTU candidates.
     */
    public HexUtils.PrinterInfo profile;

	/**
	 * 蓝牙设备的输出特征
	 */
	public BluetoothGattCharacteristic writeCharacteristic;
	/**
	 * 蓝牙设备的输入特征
	 */
	public BluetoothGattCharacteristic notifyCharacteristic;

	/**
	 * Descriptors of the notify characteristic still to be written, client configuration
	 * descriptor first; null outside the notification setup state.
	 */
	public List descriptorQueue;

	/**
	 * 输出机制
	 */
	public byte[] writeBuffer;
	/**
	 * Caps each chunk of the current buffer at 20 bytes and keeps the gap between chunks at 5 ms
	 * or more.
	 */
	public boolean smallPackets;
	/**
	 * writeOffset is the index in writeBuffer of the next chunk, and writeRemaining counts the
	 * bytes not yet sent; both move forward by the chunk size after each accepted write.
	 */
	public int writeOffset, writeRemaining;
	/**
	 * Last MTU asked for; 23 is the smallest value the candidate lists reach.
	 */
	public int mtu = 23;
	/**
	 * Paired arrays indexed by stepIndex: each MTU to try and the write interval to use if
	 * negotiation stops at that index.
	 */
	public int[] mtuCandidates, mtuIntervals;
	/**
	 * Upper bound on chunk size; with the default 20, a 50-byte write goes out as 20, 20 and 10
	 * bytes.
	 */
	public int chunkSize = 20;
	/**
	 * A second write accepted while one is in progress; it becomes writeBuffer once the current
	 * buffer is fully sent.
	 */
	public byte[] pendingData;
	public int pendingOffset, pendingLength;
	public boolean pendingSmallPackets;

    /**
     * Delay in ms between chunks, set from mtuIntervals when MTU negotiation ends, or 5 if the
     * index ran past the list.
     */
    public int interval = 5;
	public int stepIndex;

	/**
	 * Falls back to the application context when none is given, then enters state 16777216, which
	 * every failure path below also returns to.
	 */
	public DataChannelBle(Context context) {
		super("DzPrinter.DataChannelBLE");
		this.context = null != context ? context : AppHelper.context();

		transitionTo(16777216);
	}

	/**
	 * 获取指定 Gatt 服务的特征内容
	 */
	@Nullable
	public static String readStringValue(@Nullable BluetoothGatt gatt, @Nullable String service, @Nullable String characteristic) {
		// Returns null for a missing gatt, an empty id, or a service or characteristic that is
		// absent; ids may be four-digit short forms or full UUIDs.
		if (gatt == null || StringUtils.isEmpty(service) || StringUtils.isEmpty(characteristic)) {
			return null;
		}

		// 查找指定的服务
		BluetoothGattService sv = gatt.getService(UUID.fromString(toLongUuid(service)));
		if (sv == null) {
			return null;
		}

		// 查找指定的特征
		BluetoothGattCharacteristic chr = sv.getCharacteristic(UUID.fromString(toLongUuid(characteristic)));
		if (chr == null) {
			return null;
		}

		// Returns the value held by the characteristic object, so it gives a value only after a
		// read has filled it in, as the model and version read states do.
		return chr.getStringValue(0);
	}

	public static UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	/**
	 * 构建短 UUID 字符串
	 */
	public static String toShortUuid(String uuid) {
		if (StringUtils.isEmpty(uuid))
			return uuid;
		// Upper-cases first so the suffix test matches, e.g.
		// "0000ffe1-0000-1000-8000-00805f9b34fb" becomes "FFE1"; any other UUID comes back
		// upper-cased but unshortened.
		uuid = StringUtils.toUpperCase(uuid);
		if (uuid.startsWith("0000") && uuid.endsWith("-0000-1000-8000-00805F9B34FB"))
			return StringUtils.substring(uuid, 4, 8);
		return uuid;
	}

	/**
	 * 构建长 UUID 字符串
	 */
	public static String toLongUuid(String uuid) {
		if (StringUtils.isEmpty(uuid))
			return uuid;
		// Only exactly four characters are expanded, e.g. "180A" becomes
		// "0000180A-0000-1000-8000-00805F9B34FB"; anything else is returned unchanged.
		if (uuid.length() == 4)
			return "0000" + uuid + "-0000-1000-8000-00805F9B34FB";
		return uuid;
	}

    /**
     * 选择输入和输出特征
     */
    public final void pickCharacteristics(BluetoothGattService service, List chrs) {
        // Keeps the first match of each kind, because fields already set are never overwritten; a
        // characteristic can be picked for both roles.
        for (Object element : chrs) {
            BluetoothGattCharacteristic chr = (BluetoothGattCharacteristic) element;

            // 寻找输出特性
			if (writeCharacteristic == null && ((chr.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)) {
			    // Inside service FFE0 only characteristic FFE1 may serve as the write
			    // characteristic; in other services any writable one will do.
			    if (!"FFE0".equalsIgnoreCase(toShortUuid(service.getUuid().toString()))
                        || "FFE1".equalsIgnoreCase(toShortUuid(chr.getUuid().toString()))) {
                    writeCharacteristic = chr;
                }
			}

            // 寻找输入特性
			if (notifyCharacteristic == null && (chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0 && (chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                notifyCharacteristic = chr;
            }
        }
    }

	/**
	 * 连接蓝牙设备
	 */
	@SuppressLint({"MissingPermission", "ObsoleteSdkInt"})
	public final boolean connect(BluetoothDevice bleDevice) {
		if (bleDevice == null)
			return false;

        // 检查系统的蓝牙工作状态
        if (!BluetoothUtils.isAdapterEnabled())
            return false;

		try {
			// 释放上一次连接
			clearMessages();
			close();

			transitionTo(269484032);

			// 连接新的蓝牙设备
			BluetoothGatt g;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// autoConnect is false, so a single direct connection attempt is made over LE;
				// from Android O the 1M PHY is also requested.
				g = bleDevice.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
			} else {
				g = bleDevice.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE);
			}
			// A null gatt means the attempt never started, so the machine goes back to its
			// starting state.
			if (g == null) {
				transitionTo(16777216);
				return false;
			}

			postTask(new ConnectTask(this, bleDevice, g));
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 判断回调是否是当前连接触发的
	 */
	public final boolean isCurrentGatt(BluetoothGatt g) {
		// Locks because close() clears gatt from another thread while callbacks are still
		// arriving.
		synchronized (this) {
			return g == gatt;
		}
	}

	/**
	 * Runs on the Bluetooth callback thread; each override only checks the gatt and posts a task,
	 * leaving every state change to the state machine's own thread.
	 */
	public final class GattCallback extends BluetoothGattCallback {
		public final DataChannelBle printer = DataChannelBle.this;

		/**
		 * 连接状态变化
		 */
		@Override
		public final void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			super.onConnectionStateChange(g, status, newState);
			if (isCurrentGatt(g)) {
				if (LOG.isDebugEnabled())
					LOG.debug("MyBluetoothGattCallback.onConnectionStateChange(" + g.getDevice() + ", " + status + ", " + newState + ")");
				postTask(new ConnectionStateTask(this, g, status, newState));
			}
		}

		/**
		 * 当gatt.discoverServices()完成后，这个方法就会被调用
		 */
		@Override
		public final void onServicesDiscovered(BluetoothGatt g, int status) {
			super.onServicesDiscovered(g, status);
			if (isCurrentGatt(g)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("MyBluetoothGattCallback.onServicesDiscovered(" + g.getDevice() + ", " + status + ")");
					LOG.debug("MyBluetoothGattCallback.onServicesDiscovered(" + g.getServices() + ", " + status + ")");
				}
				postTask(new ServiceDiscoveredTask(this, g, status));
			}
		}

		/**
		 * 读取特征值的结果
		 */
		@Override
		public final void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(g, characteristic, status);
			if (isCurrentGatt(g)) {
				if (LOG.isDebugEnabled())
					LOG.debug("MyBluetoothGattCallback.onCharacteristicRead(" + g.getDevice() + ", " + status + ")");
				postTask(new CharacteristicReadTask(this, g, status));
			}
		}

		/**
		 * characteristic的值发生改变的时候会调到这里，也就是对方发报文会到这里来
		 */
		@Override
		public final void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(g, characteristic);
			if (isCurrentGatt(g)) {
				byte[] bytes = characteristic.getValue();
				// Empty notifications are dropped here, before any task is posted.
				if (bytes != null && bytes.length > 0) {
					if (LOG.isVerbose())
						LOG.verbose("MyBluetoothGattCallback.onCharacteristicChanged(" + g.getDevice() + ", " + bytes.length + ")");
					postTask(new CharacteristicChangedTask(this, g, bytes));
				}
			}
		}

		/**
		 * 写特征值的结果
		 */
		@Override
		public final void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(g, characteristic, status);
			if (isCurrentGatt(g)) {
				if (LOG.isVerbose())
					LOG.verbose("MyBluetoothGattCallback.onCharacteristicWrite(" + g.getDevice() + ", " + status + ")");
				postTask(new CharacteristicWriteTask(this, g, status));
			}
		}

		@Override
		public final void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(g, descriptor, status);
			if (isCurrentGatt(g)) {
				if (LOG.isDebugEnabled())
					LOG.debug("MyBluetoothGattCallback.onDescriptorWrite(" + g.getDevice() + ", " + status + ")");
				postTask(new DescriptorWriteTask(this, g, status));
			}
		}

		@Override
		public final void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			super.onReadRemoteRssi(g, rssi, status);
			if (isCurrentGatt(g)) {
				if (LOG.isDebugEnabled())
					LOG.debug("MyBluetoothGattCallback.onReadRemoteRssi(" + g.getDevice() + ", " + rssi + ", " + status + ")");
				postTask(new RssiReadTask(this, g, status, rssi));
			}
		}

		/**
		 * mtu修改后会回调到这里
		 */
		@Override
		public final void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			super.onMtuChanged(g, mtu, status);
			if (isCurrentGatt(g)) {
				if (LOG.isDebugEnabled())
					LOG.debug("MyBluetoothGattCallback.onMtuChanged(" + g.getDevice() + ", " + mtu + ", " + status + ")");
				postTask(new MtuChangedTask(this, g, status, mtu));
			}
		}
	}

    /**
     * 连接与断开状态变更
     */
    @SuppressLint("MissingPermission")
    public final int onConnectionState(int event, int newState) {
        // Event 1 carries the new connection state; any result other than connected with a started
        // service discovery returns to state 16777216, and a 10 s timeout does the same.
        switch (event) {
            case 1:
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    try {
                        // A failed priority request is only logged, and the connection goes on.
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    try {
                        // 开始查找 Gatt 服务看能否连接成功
                        if (gatt.discoverServices()) {
                            transitionTo(270532608);
                            return 1;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                transitionTo(16777216);
                return 1;
            case ENTER:
                startTimer(10000L);
                return 0;
            case EXIT:
                stopTimer();
                return 0;
            case TIMEOUT:
                transitionTo(16777216);
                return 1;
            default:
                return 0;
        }
    }

    /**
	 * 获取确定输入和输出特值
	 */
	@SuppressLint("MissingPermission")
	public final int setupNotifications(int event) {
		switch (event) {
			case ENTER: {
			    // A profile set earlier is kept, and only a missing one is parsed from the cached
			    // version string.
			    if (profile == null)
					profile = HexUtils.PrinterInfo.parse(readStringValue(gatt, "180A", "2A28"));

				// 获取 Gatt 服务清单
				List<BluetoothGattService> svList = gatt.getServices();
				if (svList == null || svList.size() <= 0 || gatt == null) {
					transitionTo(16777216);
					return 1;
				}

			    // A profile naming a service uuid prefix gets first pick: only the first matching
			    // service is searched there.
			    if (profile != null && !StringUtils.isEmpty(profile.serviceUuid)) {
					for (BluetoothGattService sv : svList) {
						if (StringUtils.startsWithIgnoreCase(sv.getUuid().toString(), profile.serviceUuid)) {
							pickCharacteristics(sv, sv.getCharacteristics());
							break;
						}
					}
				}

				// 查找适当的 Gatt 服务和特征
				for (BluetoothGattService sv : svList) {
					// Stops scanning as soon as both roles are filled, whether by the profile pass
					// or an earlier service.
					if (writeCharacteristic != null && notifyCharacteristic != null) {
						break;
					}

					String id = toShortUuid(sv.getUuid().toString());
					// Services with short ids from 1800 to 2AFF (compared as text, so "180A" falls
					// inside), FFC0, and the one listed 128-bit id are skipped; e.g. FFE0 is
					// searched.
					boolean sel = (id.length() > 4 ? ("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2".equalsIgnoreCase(id)) : ((id.compareTo("1800") >= 0 && id.compareTo("2AFF") <= 0) || ("FFC0".equals(id))));
					List<BluetoothGattCharacteristic> chrs;
					if (sel || (chrs = sv.getCharacteristics()) == null || chrs.size() <= 0) {
						chrs = null;
					}
					if (chrs != null) {
						pickCharacteristics(sv, chrs);
					}
				}

				// Both characteristics are required; without either one the connection is
				// abandoned.
				if (writeCharacteristic == null || notifyCharacteristic == null) {
					transitionTo(16777216);
					return 1;
				}

				// 使能输入特征响应
				gatt.setCharacteristicNotification(notifyCharacteristic, true);

				// Builds the write order: the client configuration descriptor first when present,
				// then every other descriptor of the characteristic.
				List descriptors = new ArrayList();
				descriptorQueue = new ArrayList();
				List tempList = notifyCharacteristic.getDescriptors();
				BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);

				// 客户端配置描述符排在最前面
				if (descriptor != null) {
					descriptorQueue.add(descriptor);
					descriptors.addAll(tempList);
					descriptors.remove(descriptor);
				} else {
					descriptors.addAll(tempList);
				}
				descriptorQueue.addAll(descriptors);

				// 3 s overall timeout plus a 10 ms step that starts writing the first descriptor.
				startTimer(3000L);
				startStepTimer(10L);
				return 0;
			}
			case EXIT:
				descriptorQueue = null;
				stopTimer();
				stopStepTimer();
				return 0;
			case TIMEOUT:
				transitionTo(16777216);
				return 1;
			case 3:
			case TICK: {
				// 逐个写入描述符，全部完成后进入 MTU 协商
				if (descriptorQueue != null && (!descriptorQueue.isEmpty())) {
					// Removed before writing, so a descriptor whose write fails is skipped, not
					// retried.
					BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) descriptorQueue.get(0);
					descriptorQueue.remove(0);
					try {
						// Every queued descriptor, not only the configuration one, is given the
						// enable-notification value; a successful write waits up to 3 s for event
						// 3, which runs this branch again for the next one.
						if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) &&
								gatt.writeDescriptor(descriptor)) {
							startTimer(3000L);
							return 1;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					startStepTimer(10L);
				} else {
					// An empty queue, including when every write failed, moves on to MTU
					// negotiation.
					transitionTo(272629760);
				}
				return 1;
			}
			default:
				return 0;
		}
	}

	/**
	 * 协商 MTU 和写报数据间隔
	 */
	@SuppressLint("MissingPermission")
	public final int onMtuNegotiation(int event, int status) {
		switch (event) {
			case ENTER: {
				// Default start index 3 begins the default list at 63; it is only used when the
				// manufacturer check below matches.
				int start = 3;
				if (profile != null && profile.mtuSize > 0) {
					// A profile MTU is asked for with 3 added; e.g. mtuSize 244 gives {247, 183,
					// 63, 23}, and only the first step uses the profile's write interval.
					mtuCandidates = new int[] {profile.mtuSize + 3, 183, 63, 23};
					mtuIntervals = new int[] {profile.writeInterval, 0, 0, 0};
					start = 0;
				} else {
					mtuCandidates = DEFAULT_MTU_CANDIDATES;
					mtuIntervals = DEFAULT_MTU_INTERVALS;
					// 乐视手机从较小的 MTU 开始协商
					if (!StringUtils.equalsIgnoreCase(Build.MANUFACTURER, "LeMobile")) {
						// 根据型号选择 MTU 和写报间隔
						String modelName = readStringValue(gatt, "180A", "2A24");
						if (!StringUtils.isEmpty(modelName)) {
							// Only the part after the last dash is compared, e.g. "XX-DF5" becomes
							// "DF5".
							int dash = modelName.lastIndexOf('-');
							if (dash >= 0) {
								modelName = modelName.substring(dash + 1);
							}
							if ("MT_DF1".equalsIgnoreCase(modelName)) {
								mtuCandidates = new int[] {123, 63, 23};
								mtuIntervals = new int[] {10, 7, 4};
							} else if (StringUtils.startsWithIgnoreCase(modelName, "DF")) {
								// The digits after "DF" are read as bit flags, 0 if they don't
								// parse; "DF5" has bits 1 and 4 and gets the 503 list, while "DF6"
								// lacks bit 1, matches bit 4 and gets {243, 63, 23}.
								int flags = NumberUtils.parseInt(modelName.substring(2), 0);
								if ((flags & 0x05) == 0x05) {
									mtuCandidates = new int[] {503, 243, 183, 63, 23};
									mtuIntervals = new int[] {0, 0, 0, 0, 0};
								} else if ((flags & 0x04) != 0) {
									mtuCandidates = new int[] {243, 63, 23};
									mtuIntervals = new int[] {1, 0, 0};
								} else if ((flags & 0x02) != 0) {
									mtuCandidates = new int[] {123, 63, 23};
									mtuIntervals = new int[] {6, 4, 0};
								} else if ((flags & 0x01) != 0) {
									mtuCandidates = new int[] {183, 63, 23};
									mtuIntervals = new int[] {10, 7, 4};
								}
							}
						}
						start = 0;
					}
				}
				stepIndex = start;
				startStepTimer(1L);
				return 0;
			}
			case EXIT:
				// Negotiation ending by success or by a failed request leaves stepIndex on the
				// chosen MTU; after the last timeout it equals the length, so interval falls back
				// to 5.
				if (stepIndex < mtuIntervals.length) {
					interval = mtuIntervals[stepIndex];
				} else {
					interval = 5;
				}
				mtuCandidates = null;
				mtuIntervals = null;
				stopTimer();
				stopStepTimer();
				return 0;
			case TICK:
				try {
					mtu = mtuCandidates[stepIndex];
					// A refused request ends negotiation at once, keeping the interval for the
					// current index.
					if (gatt.requestMtu(mtu)) {
						startTimer(3000L);
						return 1;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				transitionTo(537919744);
				return 1;
			case 4:
			case TIMEOUT:
				// 协商成功或已无候选值时结束，否则尝试下一个 MTU
				if (event == 4 && status == 0 || ++stepIndex >= mtuCandidates.length) {
					transitionTo(537919744);
				} else {
					startStepTimer(1L);
				}
				return 1;
			default:
				return 0;
		}
	}

	public final int onChannelOpened(int event, Object data) {
		switch (event) {
			case 258: {
				// The handler is created on entry to this state, so data events here always find
				// one.
				PacketHandler handler = packetHandler;
				// Received bytes are fed to the packet handler one by one. Null or empty data is
				// ignored.
				byte[] bytes = (byte[]) data;
				if (bytes != null && bytes.length > 0) {
					for (byte b : bytes) {
						handler.append(b);
					}
				}
				return 1;
			}
			case ENTER:
				synchronized (this) {
					// Set under the lock because isWriterReady and write read it from other
					// threads; while it is non-null writes and RSSI monitoring are accepted.
					packetHandler = new DataForwarder(this);
				}
				setPrinterState(IDzPrinter.PrinterState.Connected);
				return 0;
			case EXIT:
				synchronized (this) {
					packetHandler = null;
				}
				return 0;
			default:
				return 0;
		}
	}

    /**
	 * 写报数据结束处理
	 */
	public final void onWriteFinished(boolean success) {
		// Clears writeBuffer before posting the result, so getWriteState reports idle or the next
		// buffer from then on.
		byte[] buff = writeBuffer;
		writeBuffer = null;
		if (success) {
			LOG.info("DataChannelBLE.writeFinished() success.");
		} else {
			LOG.warn("DataChannelBLE.writeFinished() failed.");
		}
		postTask(new WriteTask(this, buff, success));
		if (!success) {
			transitionTo(537919744);
		}
	}

    /**
	 * 分包写出数据
	 */
	@SuppressLint("MissingPermission")
	public final int writeNextChunk(int event) {
	    switch (event) {
            case ENTER:
				// A zero timer makes the first chunk go out right after entry, from the TIMEOUT
				// branch.
				startTimer(0L);
				return 0;
            case EXIT:
				stopTimer();
				return 0;
            case TIMEOUT:
				if (writeRemaining > 0) {
					try {
						int sz = writeRemaining;
						// Chunk size is the smaller of the bytes left and chunkSize, and at most
						// 20 in small-packet mode; e.g. 50 bytes left with chunkSize 20 gives 20.
						if (sz > chunkSize) {
							sz = chunkSize;
						}
						if (smallPackets) {
							if (sz > 20) {
								sz = 20;
							}
						}
						byte[] buff = ArrayUtils.copyOfRange(writeBuffer, writeOffset, writeOffset + sz);
						if (LOG.isDebugEnabled()) {
							LOG.debug("mBluetoothGatt.writeCharacteristic() count = " + sz);
						}
						// Writes without response, so the next chunk is paced by the wait state
						// and its timer, not by device acknowledgements.
						writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						if (writeCharacteristic.setValue(buff) && gatt.writeCharacteristic(writeCharacteristic)) {
							// Offset and count move only after the stack accepts the write; any
							// refusal or exception fails the whole buffer.
							writeOffset += sz;
							writeRemaining -= sz;
							transitionTo(538968576);
							return 1;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					onWriteFinished(false);
				} else {
					onWriteFinished(true);
					if (pendingData != null) {
						// The pending buffer is swapped in and started with a zero timer without
						// leaving this state, so two queued writes go out back to back.
						writeBuffer = pendingData;
						writeOffset = pendingOffset;
						writeRemaining = pendingLength;
						smallPackets = pendingSmallPackets;
						pendingData = null;
						if (LOG.isInfoEnabled())
							LOG.info("DataChannelBLE.write(" + writeRemaining + ") for pending data");
						startTimer(0L);
					} else {
						transitionTo(537919744);
					}
				}
				return 1;
            default:
                return 0;
        }
	}

	/**
	 * 监测 RSSI
	 */
	@SuppressLint("MissingPermission")
	public final int onRssiState(int event, int status, Object data) {
		switch (event) {
			case 5:
				// Only readings below zero are reported, but the next poll is scheduled 300 ms
				// later either way.
				if (status == 0 && data instanceof Integer) {
					int rssi = (Integer) data;
					if (rssi < 0) {
						notifyRssi(rssi);
					}
				}
				startTimer(300L);
				return 1;
			case 514:
				// Status 0 on event 514 turns monitoring off by leaving this state.
				if (status == 0) {
					transitionTo(537919744);
				}
				return 0;
			case ENTER:
				startTimer(10L);
				return 0;
			case EXIT:
				stopTimer();
				return 0;
			case TIMEOUT:
				try {
					// After a started read no timer is set; the next poll waits for the result
					// event. A refused read is retried after 3 s.
					if (gatt.readRemoteRssi()) {
						return 1;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				startTimer(3000L);
				return 1;
			default:
				return 0;
		}
	}

	public abstract void setPrinterState(IDzPrinter.PrinterState state);

	public abstract void onStateChanged(IDzPrinter.PrinterState state);

	public abstract void onDataReceived(DataPacket packet);

	public abstract void notifyRssi(int rssi);

	/** Told whether the last write went through. */
	public abstract void sendData(boolean success);

	public final boolean isWriterReady() {
		synchronized (this) {
			return packetHandler != null;
		}
	}

	@Override
	public final void close() {
		// Fields are cleared under the lock before the gatt is closed, and a status task is posted
		// only when a connection existed.
		BluetoothGatt g = gatt;
		if (g != null) {
			synchronized (this) {
				device = null;
				gatt = null;
				writeCharacteristic = null;
				notifyCharacteristic = null;
			}
			try {
				g.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			postTask(new StatusTask(this));
		}
	}

	@Override
	public final String getAddress() {
		synchronized (this) {
			return BluetoothUtils.getDeviceAddress(device);
		}
	}

	@Override
	public final void setPacketListener(PacketHandler.Listener handler) {
		// Needs the packet handler of the open channel state.
		packetHandler.setListener(handler);
	}

	@Override
	public final boolean isOldFirmware(ExtendedDzPrinter.PrinterParam printerParam) {
		// Plain string comparison, so firmwareDate must use the same digit layout as the fixed
		// value to compare correctly.
		return StringUtils.compare(printerParam.firmwareDate, "20230704") < 0;
	}

	@Override
	public final boolean isAttributeEnabled(ExtendedDzPrinter.PrinterParam printerParam) {
		// Bit 0 of supportedFlags alone decides the result.
		return (printerParam.supportedFlags & 1) != 0;
	}

	/**
	 * 状态机消息处理函数
	 */
	@Override
	@SuppressLint("MissingPermission")
	public final int onStateMessage(int state, int event, int status, Object data) {
		switch (state) {
			case 268435456:
				switch (event) {
					case ENTER:
						setPrinterState(IDzPrinter.PrinterState.Connecting);
						// 10 s state timer; EXTRA_TICK returns the machine to state 16777216.
						startStateTimer(10000L);
						break;
					case EXIT:
						stopStateTimer();
						break;
					case EXTRA_TICK:
						transitionTo(16777216);
						return 1;
					default:
						break;
				}
				return 0;
			case 269484032:
				return onConnectionState(event, status);
			case 270532608:
				switch (event) {
					case 2:
						// 服务发现结果
						if (status == 0) {
							transitionTo(270598144);
						} else {
							transitionTo(16777216);
						}
						return 1;
					case ENTER:
						setPrinterState(IDzPrinter.PrinterState.Connected2);
						startTimer(10000L);
						return 0;
					case EXIT:
						stopTimer();
						return 0;
					case TIMEOUT:
						transitionTo(16777216);
						return 1;
					default:
						return 0;
				}
			case 270598144:
				switch (event) {
					case ENTER: {
						// 读取型号
						BluetoothGattService service = gatt.getService(UUID.fromString(toLongUuid("180A")));
						if (service == null) {
							transitionTo(270663680);
							return 1;
						}

						BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(toLongUuid("2A24")));
						if (characteristic == null) {
							transitionTo(270663680);
							return 1;
						}
						// Event 6 or a 1 s timeout moves on, so a slow or failed read does not
						// block the connection.
						gatt.readCharacteristic(characteristic);
						startTimer(1000L);
						return 0;
					}
					case EXIT:
						stopTimer();
						return 0;
					case 6:
					case TIMEOUT:
						transitionTo(270663680);
						return 1;
					default:
						return 0;
				}
			case 270663680:
				switch (event) {
					case ENTER: {
						// 读取软件版本
						BluetoothGattService service = gatt.getService(UUID.fromString(toLongUuid("180A")));
						if (service == null) {
							transitionTo(271581184);
							return 1;
						}

						BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(toLongUuid("2A28")));
						if (characteristic == null) {
							transitionTo(271581184);
							return 1;
						}
						gatt.readCharacteristic(characteristic);
						startTimer(1000L);
						return 0;
					}
					case EXIT:
						stopTimer();
						return 0;
					case 6:
					case TIMEOUT:
						transitionTo(271581184);
						return 1;
					default:
						return 0;
				}
			case 271581184:
                return setupNotifications(event);
            case 272629760:
                return onMtuNegotiation(event, status);
			case 536870912:
				return onChannelOpened(event, data);
			case 537919488:
				switch (event) {
					// Event 513 comes from write(), which gets a non-zero result only when this
					// state accepts it and starts sending chunks.
					case 513:
						transitionTo(538968320);
						return 1;
					case 514:
						// Event 514 with a non-zero status, from setRssiMonitor(true), starts RSSI
						// polling.
						if (status != 0) {
							transitionTo(537920512);
						}
						return 1;
					default:
						return 0;
				}
			case 537920512:
				return onRssiState(event, status, data);
			case 538968064:
				switch (event) {
					case 257:
						// A failed write callback, while a buffer is still being sent, fails the
						// whole buffer.
						if (writeBuffer != null && status != 0) {
							onWriteFinished(false);
						}
						return 1;
					case ENTER:
						if (LOG.isDebugEnabled()) {
							LOG.debug("mBluetoothGatt.writeCharacteristic() start " + writeRemaining
									+ (writeRemaining >= 2 ? ", command " + NumberUtils.toHexString(writeBuffer[writeOffset + 1]) : ""));
						}
						// Overall write deadline grows with size: 100 bytes gives 100 * 3 + 3000 =
						// 3300 ms before EXTRA_TICK fails the write.
						startStateTimer(writeRemaining * 3 + 3000);
						break;
					case EXIT:
						if (LOG.isDebugEnabled()) {
							LOG.debug("mBluetoothGatt.writeCharacteristic() finished.");
						}
						// Leaving the write states discards both the current and the pending
						// buffer.
						pendingData = null;
						writeBuffer = null;
						stopStateTimer();
						break;
					case EXTRA_TICK:
						onWriteFinished(false);
						return 1;
					default:
						break;
				}
				return 0;
			case 538968320:
				return writeNextChunk(event);
			case 538968576:
				switch (event) {
					case 257:
						if (writeBuffer != null && status == 0) {
							// A successful callback shortens the wait to the write interval, at
							// least 5 ms for small packets; e.g. interval 0 gives 5 ms.
							if (smallPackets) {
								startTimer(Math.max(5, interval));
							} else {
								startTimer(interval);
							}
						}
						return 0;
					case ENTER:
						// Fallback wait of chunkSize * 3 + 2000 ms (2060 with the default 20);
						// without a callback, the next chunk goes out once it expires.
						startTimer(chunkSize * 3 + 2000);
						return 0;
					case EXIT:
						stopTimer();
						return 0;
					case TIMEOUT:
						transitionTo(538968320);
						return 1;
					default:
						return 0;
				}
			default:
				return 0;
		}
	}

	@Override
	public final int getWriteState() {
		// IDLE when nothing is being sent, BUSY when one buffer is in flight, FULL when a pending
		// buffer also waits, at which point write() refuses more.
		if (writeBuffer == null) {
			return DataChannel.WriteSupport.State.IDLE;
		} else if (pendingData == null) {
			return DataChannel.WriteSupport.State.BUSY;
		} else {
			return DataChannel.WriteSupport.State.FULL;
		}
	}

	@Override
	public final boolean write(byte[] data, int start, int count, boolean smallPackets) {
		// Only count is checked against the array length; start is taken as given.
		if (data == null || count <= 0 || count > data.length) {
			return false;
		} else if (!isWriterReady()) {
			return false;
		} else if (writeBuffer != null) {
			if (pendingData != null) {
				return false;
			}
			// Keeps a reference to the caller's array, so its contents must stay unchanged until
			// it is sent.
			pendingData = data;
			pendingOffset = start;
			pendingLength = count;
			pendingSmallPackets = smallPackets;
			if (LOG.isInfoEnabled())
				LOG.info("DataChannelBLE.write(" + count + ") is pending successfully");
			return true;
		} else {
			writeBuffer = data;
			writeOffset = start;
			writeRemaining = count;
			this.smallPackets = smallPackets;
			// A zero result means the current state did not take the write, so the buffer is
			// released and the call fails.
			if (dispatch(513, 0, null) == 0) {
				writeBuffer = null;
				return false;
			}
			if (LOG.isInfoEnabled())
				LOG.info("DataChannelBLE.write(" + count + ") is submitted successfully");
			return true;
		}
	}

	@Override
	public final boolean setRssiMonitor(boolean requestRssi) {
		if (!isWriterReady()) {
			return false;
		}
		// Maps the flag to the status of event 514: 1 starts polling, 0 stops it.
		return dispatch(514, requestRssi ? 1 : 0, null) != 0;
	}

	/**
	 * Paired by index with the intervals below; both have five entries.
	 */
	public static int[] DEFAULT_MTU_CANDIDATES = new int[] {183, 153, 123, 63, 23};
	public static int[] DEFAULT_MTU_INTERVALS = new int[] {15, 15, 15, 15, 5};
}
