/*
 * Keeps a client-side record of which conference members are being called, are connected or are
 * being removed, and links that record to a SocketClient through two blocking queues. Commands
 * such as invite, move-out, sign-in and heartbeat replies go onto the send queue, while run()
 * takes server replies from the receive queue, moves ContactStatus objects among the calling,
 * connected and outing lists and notifies the StatusChangedListener. A scanner thread started with
 * the singleton checks recorded start times every 10 seconds and, after 70 seconds, posts a
 * failure or move-out reply to the receive queue, so stuck calls and kicks end through the same
 * handlers in run(). The lists are changed under lock and the timestamps under scanlock, and where
 * both are needed lock is taken first. run() is not started here and must be given its own thread;
 * initSocketClient must run before any message flows, and the listeners must be set before replies
 * arrive.
 */
package cn.hi.bar.api;

import android.util.Log;

import cn.hi.bar.api.Protocol.Message;
import cn.hi.bar.model.ContactStatus;
import cn.hi.bar.model.User;
import cn.hi.bar.util.InternetException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 处理socket客户端接收到的命令
 */
public class StatusListener implements Runnable {

	/**
	 * Created on the first getInstance() call; reset() only drops this reference, so the old
	 * instance's threads keep running unless shutdown() was called first.
	 */
	private static StatusListener instance;
	/**
	 * Null until the init thread assigns it, and set back to null by closeSocketClient;
	 * isConnected() reports false while it is null.
	 */
	public SocketClient sc;
	/**
	 * Handed to SocketClient at construction; in this class it is only put into, and shutdown()
	 * sets it to null.
	 */
	private LinkedBlockingQueue<Message> sendMessagesQueue = new LinkedBlockingQueue<Message>();
	/**
	 * Filled by SocketClient and by scanTimeout's timeout messages, and drained only by run().
	 */
	private LinkedBlockingQueue<Message> receiveMessagesQueue = new LinkedBlockingQueue<Message>();
	/**
	 * 正在呼叫中的对象
	 */
	private ArrayList<ContactStatus> calling = new ArrayList<ContactStatus>();
	/**
	 * 踢掉中的对象
	 */
	private ArrayList<ContactStatus> outing = new ArrayList<ContactStatus>();
	/**
	 * 已接通对象
	 */
	private ArrayList<ContactStatus> connected = new ArrayList<ContactStatus>();
	private static final String LOG_TAG = "StatusListener";
	/**
	 * Guards the three lists and the queue puts in call, kickout, login, clearResource, shutdown
	 * and the invite and move-out branches of run().
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Guards only timestamps; callers that already hold lock take this second, never the other way
	 * round, which keeps the two locks in one order.
	 */
	private final ReentrantLock scanlock = new ReentrantLock();
	/**
	 * Cleared by shutdown(); the loop checks it once per message taken.
	 */
	private boolean running = true;//控制消息处理循环

	/**
	 * Called without a null check in run(), so it must be set before any invite or move-out reply
	 * is handled.
	 */
	private StatusChangedListener scListener;
	/**
	 * Called from run() and from the init thread when SocketClient construction fails, so it may
	 * be entered from two threads.
	 */
	private InternetInterruptListener iiListener;
	/**
	 * 该成员变量用于处理呼叫或踢掉超时的问题
	 */
	private HashMap<ContactStatus , Long> timestamps = new HashMap<ContactStatus , Long>();
	private Thread scThread;
	private Thread scanThread;
	private Thread initThread;
	private User user;
	
	/**
	 * Starts the timeout scanner as soon as the singleton is created. It wakes every 10 seconds,
	 * and an interrupt during the sleep, as shutdown gives, ends that thread.
	 */
	private StatusListener(){
		//启动一个线程去扫描超时的对象（正在呼叫或正在踢掉）
		scanThread = new Thread(new Runnable(){
			
			// A separate flag from the outer running field; shutdown() does not change it and ends
			// this loop only through the interrupt.
			boolean running =true;

			public void run() {
				while(running){
					try {
						TimeUnit.MILLISECONDS.sleep(1000*10);//阻塞10秒钟再执行方法scanTimeout
					} catch (InterruptedException e) {
						// An interrupt during sleep is how shutdown() stops this thread; continue
						// then re-checks the flag and exits.
						this.running = false;
						continue;
					}
					scanTimeout();
				}
			}
			
		});
		scanThread.start();
	}
	
	/**
	 * 扫描正在呼叫或正在踢掉的对象是否超时（最大值是70秒）
	 * 如果有超时对象，则向接收消息队列放入一个超时消息。
	 */
	private void scanTimeout(){
		// Held for the whole scan, including the queue puts, so no entry is added or removed
		// mid-iteration.
		this.scanlock.lock();
		try{
			if(this.timestamps.isEmpty()){//如果集合对象为空，则返回
				return;
			}
			// Entries are not removed here; the handler in run() removes them, so an entry still
			// present at the next scan posts another timeout message.
			Set<ContactStatus> keySet = timestamps.keySet();
			for(Iterator<ContactStatus> iterator = keySet.iterator();iterator.hasNext();){
				ContactStatus key = iterator.next();
				Long time = this.timestamps.get(key);
				if(ContactStatus.debuging){
					Log.d(LOG_TAG, "timestamp is "+time+", current time is "+System.currentTimeMillis()+", offset is "+(System.currentTimeMillis()-time));
				}
				// Scans run every 10 seconds from thread start, not from call time: a call
				// recorded 3 s after a scan first matches when now minus its time reaches 70000,
				// which happens at the scan 77 s later.
				if(time + 70000L<=System.currentTimeMillis()){
					//如果超时
					if(ContactStatus.debuging){
						Log.d(LOG_TAG, "timestamp +70*1000l = "+(time + 70000L)+" <= "+System.currentTimeMillis());
					}
					// The status stored in the entry picks the message: a pending call is still
					// CONNECTING_STATUS, and a pending kick keeps the CONNECTED_STATUS it got when
					// its invite succeeded.
					if(key.status==ContactStatus.CONNECTING_STATUS){//正在呼叫超时
						if(ContactStatus.debuging){
							Log.d(LOG_TAG, key.phone+" calling is timeout. contactStatus object id is "+key.toString());
						}
						// Built as an invite failure carrying the phone, because run() matches
						// calling entries by phone.
						Message message = this.getMessage(Protocol.CBC_INVITE_MEMBER_TO_MAINCONF_FA);
						message.MemberPhoneNum = key.phone;
						this.receiveMessagesQueue.put(message);
					}else if(key.status==ContactStatus.CONNECTED_STATUS){//正在踢掉超时
						if(ContactStatus.debuging){
							Log.d(LOG_TAG, key.phone+" kicking is timeout.");
						}
						// Built as a move-out confirmation carrying phoneSid, because run()
						// matches outing entries by that value.
						Message message = this.getMessage(Protocol.CBC_MOVE_MEMBER_OUT_OK);
						message.MemberCrn = key.phoneSid;
						this.receiveMessagesQueue.put(message);
					}
				}
			}
		}catch(InterruptedException e){
			if(ContactStatus.debuging){
				Log.e(LOG_TAG, "scan timeout error", e);
			}
		}catch(Exception e){
			if(ContactStatus.debuging){
				Log.e(LOG_TAG, "scan timeout error", e);
			}
		} finally{
			scanlock.unlock();
		}
	}
	
	/**
	 * 初始化SocketClient对象
	 */
	public void initSocketClient(){
		// sc is assigned later on the worker thread, so a call made while that thread still runs
		// starts no second SocketClient either.
		if(this.sc!=null||(this.initThread!=null&&this.initThread.isAlive())){
			return;
		}
		this.lock.lock();
		
		try{
			// SocketClient is built on this thread, so the method returns before sc is set and
			// isConnected() stays false until then.
			initThread = new Thread(new Runnable(){
				public void run() {
					try{
						// Both queues are shared with SocketClient: it reads what this class puts
						// into the send queue and fills the receive queue.
						sc = new SocketClient(sendMessagesQueue,receiveMessagesQueue);
						scThread = new Thread(sc);
						scThread.start();
					}catch (InternetException e) {
						if(ContactStatus.debuging){
							Log.e(LOG_TAG, "SocketClient init exception", e);
						}
						if(sc!=null){
							sc.shutdown();
							sc = null;
						}
						//向iiListener发送消息
						iiListener.handler();
					}
				}
			});
			initThread.start();
		} finally{
			this.lock.unlock();
		}
	}
	
	public User getUser(){
		return this.user;
	}
	
	/**
	 * 判断socket客户端是否已经连接上
	 * @return
	 */
	public boolean isConnected(){
		// Delegates to SocketClient once it exists and treats a missing client as disconnected.
		return this.sc==null?false:this.sc.isConnected();
	}
	
	
	/**
	 * 直接重置
	 */
	public static void reset(){
		// After shutdown() this lets getInstance() build a fresh instance, which starts a new
		// scanner thread.
		instance = null;
	}
	
	
	/**
	 * 清理状态监听对象，用于重新登陆时
	 */
	public void clearResource(){
		// Takes lock first and then scanlock, the same order the call and reply paths use.
		this.lock.lock();
		try{
			// Unlike shutdown, this keeps the queues usable and keeps the processing loop running.
			// The timestamps go too, so no timeout is posted for a call cleared here.
			if(!this.receiveMessagesQueue.isEmpty()){
				this.receiveMessagesQueue.clear();
			}
			if(!this.sendMessagesQueue.isEmpty()){
				this.sendMessagesQueue.clear();
			}
			if(!this.calling.isEmpty()){
				this.calling.clear();
			}
			if(!this.outing.isEmpty()){
				this.outing.clear();
			}
			if(!this.connected.isEmpty()){
				this.connected.clear();
			}
			this.scanlock.lock();
			try{
				this.timestamps.clear();
			} finally{
				this.scanlock.unlock();
			}
		}finally{
			this.lock.unlock();
		}
	}
	
	/**
	 * 该方法用于获取所有对象的状态
	 * 请使用数据库缓存的对象status值来判断对象的状态
	 * @return
	 */
	public ArrayList<ContactStatus> getAllContactStatus(){
		// Returns a new list in the order calling, outing, connected, so changes to it do not
		// touch the internal lists.
		ArrayList<ContactStatus> list = new ArrayList<ContactStatus>();
		list.addAll(this.calling);
		list.addAll(this.outing);
		list.addAll(this.connected);
		return list;
	}
	
	/**
	 * 获取当前正在呼叫的号码
	 * @return
	 */
	public ArrayList<ContactStatus> getCallingContactStatus(){
		ArrayList<ContactStatus> list = new ArrayList<ContactStatus>();
		list.addAll(this.calling);
		return list;
	}
	/**
	 * 判断该组中是否有联系人处于已接通、呼叫中或踢掉中的状态
	 * @param groupId
	 * @return
	 */
	public boolean isConnectStatus(Long groupId){
		/**
		 * 先在connected集合中查找是否存在
		 */
		for(int index=0;index<this.connected.size();index++){
			ContactStatus cs = this.connected.get(index);
			// groupId of every stored entry must be non-null, since equals is called on it; a
			// match in any of the three lists returns true.
			if(cs.groupId.equals(groupId)){
				return true;
			}
		}
		for(int index=0;index<this.calling.size();index++){
			ContactStatus cs = this.calling.get(index);
			if(cs.groupId.equals(groupId)){
				return true;
			}
		}
		for(int index=0;index<this.outing.size();index++){
			ContactStatus cs = this.outing.get(index);
			if(cs.groupId.equals(groupId)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches a probe that carries only the id through ContactStatus equality; calling is checked
	 * first, and a member in outing still counts as CONNECTED_STATUS because its removal is not
	 * confirmed.
	 */
	public int getContactStatus(Long id){
		ContactStatus contactStatus = new ContactStatus();
		contactStatus.id = id;
		//只要不在以下集合中，就认为是没有连接上
		if(this.calling.contains(contactStatus)){
			return ContactStatus.CONNECTING_STATUS;
		}else if(this.connected.contains(contactStatus)||this.outing.contains(contactStatus)){
			return ContactStatus.CONNECTED_STATUS;
		}else{
			return ContactStatus.UNCONNECT_STATUS;
		}
	}
	
	/**
	 * Restores the state after a re-login: a CONNECTED_STATUS entry goes into connected, a
	 * CONNECTING_STATUS entry into calling, and any other status is ignored. No timestamp is
	 * recorded here, so the 70-second scan does not cover entries added this way.
	 */
	public void refreshStatusInContacts_relogin(ContactStatus contactStatus){
		try{
			if(ContactStatus.debuging){
				Log.w(LOG_TAG, "contactStatus.status = "+contactStatus.status);
			}
			if(contactStatus.status==ContactStatus.CONNECTED_STATUS){
				int index = this.connected.indexOf(contactStatus);
				if(ContactStatus.debuging){
					Log.e(LOG_TAG, "index ="+index);
				}
				if(index<0){
					this.connected.add(contactStatus);
					this.scListener.statusChanged(contactStatus);//清空完所有状态以后，也要回调给UI，让其可以设置联系人的字体颜色
				}else{
					// Removing and re-adding replaces the stored object with the one passed in and
					// moves it to the end of the list.
					this.connected.remove(index);
					this.connected.add(contactStatus);
					this.scListener.statusChanged(contactStatus);
				}
			}else if(contactStatus.status==ContactStatus.CONNECTING_STATUS){
				int index = this.calling.indexOf(contactStatus);
				if(ContactStatus.debuging){
					Log.e(LOG_TAG, "index ="+index);
				}
				if(index<0){
					this.calling.add(contactStatus);
					this.scListener.statusChanged(contactStatus);//清空完所有状态以后，也要回调给UI，让其可以设置联系人的字体颜色
				}else{
					this.calling.remove(index);
					this.calling.add(contactStatus);
					this.scListener.statusChanged(contactStatus);
				}
			}
		}catch(Exception ex){
			if(ContactStatus.debuging){
				Log.e(LOG_TAG, "refresh status error", ex);
			}
		}
	}
	
	/**
	 * Handles one message per pass; take() blocks until SocketClient or the scanner posts
	 * something.
	 */
	public void run() {
		while(this.running){
			try{
				Message receiveMessage = this.receiveMessagesQueue.take();
				// take() never returns null, so this check only decides whether to log.
				if(receiveMessage!=null&&ContactStatus.debuging){
					Log.e(LOG_TAG, "Recieve MessageHead = "+receiveMessage.MessageHead +
							", crn = "+receiveMessage.MemberCrn + ", phone = "+receiveMessage.MemberPhoneNum + ", ReasonCode = "+ String.valueOf(receiveMessage.ReasonCode));
				}
				/**
				 * 处理登陆应答
				 */
				if(receiveMessage.MessageHead==Protocol.CBC_SIGN_IN_OK || 
						receiveMessage.MessageHead==Protocol.CBC_SIGN_IN_FA || 
							receiveMessage.MessageHead==Protocol.CBC_SSP_SIGN_IN_OK || 
								receiveMessage.MessageHead==Protocol.CBC_SSP_SIGN_IN_FA){
					//反馈该登陆命令是否执行成功
					boolean result = false;
					// The second flag passed to the listener is true only when ReasonCode equals
					// ERROR_SIGN_IN_EXISTED.
					if(receiveMessage.MessageHead==Protocol.CBC_SIGN_IN_OK||receiveMessage.MessageHead==Protocol.CBC_SSP_SIGN_IN_OK){
						result = true;
					}
					if(!result){
						this.user = null;
					}
					if(this.loginListener!=null){
						this.loginListener.action(result,receiveMessage.ReasonCode==Protocol.ERROR_SIGN_IN_EXISTED);
					}
				}else if(receiveMessage.MessageHead==Protocol.CBC_SMART_SIGN_IN_OK||receiveMessage.MessageHead==Protocol.CBC_SSP_SMART_SIGN_IN_OK){
					//反馈该登陆命令是否执行成功
					boolean result = false;
					// This branch is entered only for the two smart sign-in OK heads, so result is
					// true here and reasonOk is passed as true.
					if(receiveMessage.MessageHead==Protocol.CBC_SMART_SIGN_IN_OK||receiveMessage.MessageHead==Protocol.CBC_SSP_SMART_SIGN_IN_OK){
						result = true;
					}
					if(!result){
						this.user = null;
					}
					if(this.loginListener!=null){
						this.loginListener.action(result,true);
					}
				}else if(receiveMessage.MessageHead==Protocol.CBC_VALIDATE_CONNECTION){
					//应答心跳包
					Message message = this.getMessage(Protocol.CBC_VALIDATE_CONNECTION_OK);
					this.sendMessagesQueue.put(message);
				}else if(receiveMessage.MessageHead==Protocol.CBC_INVITE_MEMBER_TO_MAINCONF_OK || 
						receiveMessage.MessageHead==Protocol.CBC_INVITE_MEMBER_TO_MAINCONF_FA){
					// The lists are changed under the lock that call and kickout take.
					this.lock.lock();
					// The probe carries only the reply's phone, with sendOrRecieve false, and
					// indexOf finds the calling entry through ContactStatus equality.
					ContactStatus contactStatus = new ContactStatus();
					contactStatus.sendOrRecieve = false;
					contactStatus.phone = receiveMessage.MemberPhoneNum;
					int index = this.calling.indexOf(contactStatus);
					// A reply for a phone not in calling, for example one already hung up through
					// kickout, is ignored with no callback.
					if(index!=-1){
						// remove returns the stored object, so the callback and connected get the
						// caller's original object with its id and groupId.
						contactStatus =this.calling.remove(index);
						//将超时扫描统计移除掉
						this.removeFromTimeoutScan(contactStatus);
						if(receiveMessage.MessageHead==Protocol.CBC_INVITE_MEMBER_TO_MAINCONF_OK){
							// The new phoneSid is what kickout later sends as MemberCrn and what
							// the move-out handler matches on.
							contactStatus.phoneSid = receiveMessage.MemberCrn;//更新SID
							contactStatus.status = ContactStatus.CONNECTED_STATUS;
							this.connected.add(contactStatus);
							if(ContactStatus.debuging){
								Log.e(LOG_TAG, "call successfully "+contactStatus.phoneSid);
							}
						}else{
							// A failure from scanTimeout comes here too; its ReasonCode is
							// whatever getMessage left in the new message.
							contactStatus.status = ContactStatus.UNCONNECT_STATUS;
							if(ContactStatus.debuging){
								Log.e(LOG_TAG, "calling failed "+contactStatus.phone);
							}
						}
						//回调statusChangedListener监听器
						contactStatus.reasonCode = receiveMessage.ReasonCode;
						// The listener runs on this thread while lock is still held.
						this.scListener.statusChanged(contactStatus);
					}
				}else if(receiveMessage.MessageHead==Protocol.CBC_MOVE_MEMBER_OUT_OK){
					this.lock.lock();
					ContactStatus contactStatus = new ContactStatus();
					contactStatus.sendOrRecieve = false;
					// The move-out reply identifies the member only by MemberCrn, so the probe
					// carries phoneSid.
					contactStatus.phoneSid = receiveMessage.MemberCrn;
					contactStatus.reasonCode = receiveMessage.ReasonCode;
					//从踢掉中寻找
					int index_outing = this.outing.indexOf(contactStatus);
					// A match in outing confirms a kick (or a kick timeout from the scanner) and
					// its timestamp is dropped; otherwise the member is looked for in connected,
					// which holds no timestamps.
					if(index_outing!=-1){
						contactStatus = this.outing.remove(index_outing);
						//将超时扫描统计移除掉
						this.removeFromTimeoutScan(contactStatus);
					}else{
						//从连接中寻找
						int index_connected = this.connected.indexOf(contactStatus);
						if(index_connected!=-1){
							contactStatus = this.connected.remove(index_connected);
						}else{
							// An unknown MemberCrn leaves every list unchanged and sends no
							// callback.
							contactStatus = null;
						}
					}
					if(contactStatus!=null){
						contactStatus.status = ContactStatus.UNCONNECT_STATUS;
						//回调statusChangedListener监听器
						this.scListener.statusChanged(contactStatus);
						if(ContactStatus.debuging){
							Log.e(LOG_TAG, "kick out "+contactStatus.phone);
						}
					}
				}else if(receiveMessage.MessageHead==Protocol.CBC_INTERNET_CONNECTION_INTERRUPT){
					//CBC_INTERNET_CONNECTION_INTERRUPT处理
					//不只是该线程会调用iiListener，当初始化SocketClient的时候也会调用该方法
					//所以iiListener对象必须防止重复提交对象
					if(ContactStatus.debuging){
						Log.d(LOG_TAG, "CBC_INTERNET_CONNECTION_INTERRUPT");
					}
					// This listener is also called from the init thread on connection failure.
					this.iiListener.handler();
				}
			}catch(InterruptedException e){
				// An interrupt is logged and the loop continues; only the running flag ends it.
				if(ContactStatus.debuging){
					Log.e(LOG_TAG, "receive/send message queue take()/put() method error",e);
				}
			}catch(Exception ex){
				if(ContactStatus.debuging){
					Log.e(LOG_TAG, "internal error",ex);
				}
			}finally{
				// Releases the lock taken in the invite and move-out branches whether they
				// finished or threw; the check is needed because the other branches never lock.
				if(this.lock.isHeldByCurrentThread()){
					this.lock.unlock();
				}
			}
		}
	}

	/**
	 * Shuts the client down before interrupting its thread; scThread is non-null here because it
	 * is assigned right after sc on the init thread.
	 */
	private void closeSocketClient() {
		if(this.sc!=null){
			this.sc.shutdown();
			this.sc = null;
			this.scThread.interrupt();
			this.scThread = null;
		}
	}
	
	/**
	 * 停止该线程
	 */
	public void shutdown(){
		// Clears and then nulls both queues and empties the lists; timestamps are kept.
		// getInstance() keeps returning this instance until reset() is called.
		this.lock.lock();
		try{
			this.running = false;
			this.scanThread.interrupt();
			this.closeSocketClient();
			this.receiveMessagesQueue.clear();
			this.receiveMessagesQueue = null;
			this.sendMessagesQueue.clear();
			this.sendMessagesQueue = null;
			this.calling.clear();
			this.outing.clear();
			this.connected.clear();
		}finally{
			this.lock.unlock();
		}
	}
	
	/**
	 * Lazily creates the instance; each creation starts a scanner thread in the constructor.
	 */
	public static StatusListener getInstance(){
		if(instance==null){
			instance = new StatusListener();
		}
		return instance;
	}
	
	/**
	 * 如果设置多次，只有最后一次设置有效。 
	 * StatusChangedListener定义了一个回调事件,该事件当且仅当某个监控的对象
	 * 状态发生变化的时候执行
	 */
	public void setStatusChangedListener(StatusChangedListener scListener){
		this.scListener =scListener;
	}
	
	
	/**
	 * 如果设置多次，只有最后一次设置有效。 
	 * InternetInterruptListener是监听socket中断时调用的事件
	 */
	public void setInternetInterruptListener(InternetInterruptListener iiListener){
		this.iiListener = iiListener;
	}
	
	/**
	 * 查看cs是否在css集合中，不能用ArrayList 的indexOf方法，该方法使用equals方法来判断
	 * @param css
	 * @param cs
	 * @return
	 */
	public boolean isContained(ArrayList<ContactStatus> css,ContactStatus cs){
		// Compares phone strings directly, so every stored entry's phone must be non-null; a match
		// in any list makes call() do nothing.
		for(ContactStatus c: css){
			if(c.phone.equals(cs.phone)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 调用后台服务器方法呼叫
	 * @param contactStatus
	 */
	public void call(ContactStatus contactStatus){
		// A phone already in calling, connected or outing is skipped with no callback. Order:
		// status, queued message, timestamp, list. If put() is interrupted, status is already
		// CONNECTING_STATUS but the contact is not in calling.
		this.lock.lock();
		try{
			//构建一个呼叫对象
			if(this.isContained(this.calling, contactStatus)||this.isContained(this.connected, contactStatus)||this.isContained(this.outing, contactStatus)){
				return;
			}
			Message message = this.getMessage(Protocol.CBC_INVITE_MEMBER_TO_MAINCONF);
			message.MemberPhoneNum = contactStatus.phone;
			//呼叫出去的设备先存储于calling中，收到呼叫应答后再从calling中移除并加入到connected中
			contactStatus.status = ContactStatus.CONNECTING_STATUS;
			//将呼叫的命令发送给发送消息队列，发送出去，并且将该对象加入到呼叫队列中
			this.sendMessagesQueue.put(message);
			//将该对象放入一个统计中
			this.addToTimeoutScan(contactStatus);
			this.calling.add(contactStatus);
		}catch(InterruptedException e){
			if(ContactStatus.debuging){
				Log.e(LOG_TAG, "send message queue put() method error",e);
			}
		}finally{
			this.lock.unlock();
		}
	}
	
	/**
	 * 将contactStatus对象添加到扫描超时集合中
	 * @param contactStatus
	 */
	private void addToTimeoutScan(ContactStatus contactStatus){
		this.scanlock.lock();
		try{
			// Putting the same object again replaces its earlier start time and restarts its
			// 70-second window.
			timestamps.put(contactStatus, System.currentTimeMillis());
		} finally{
			this.scanlock.unlock();
		}
	}
	
	/**
	 * 将contactStatus对象从扫描超时集合中移除掉
	 * @param contactStatus
	 */
	private void removeFromTimeoutScan(ContactStatus contactStatus){
		this.scanlock.lock();
		try{
			// Returns null when the object had no entry, which is logged and otherwise harmless.
			Long currentTimeMillis = this.timestamps.remove(contactStatus);
			if(ContactStatus.debuging){
				Log.d(LOG_TAG, "currentTimeMillis = "+currentTimeMillis);
			}
		} finally{
			this.scanlock.unlock();
		}
	}
	
	/**
	 * 同时呼叫集合中的所有成员
	 * @param contactStatusList
	 */
	public void groupCall(ArrayList<ContactStatus> contactStatusList){
		if(contactStatusList==null){
			return;
		}
		// Each call() takes and releases lock on its own, so other threads may run between
		// members.
		for(int index=0;index<contactStatusList.size();index++){
			ContactStatus contactStatus = contactStatusList.get(index);
			this.call(contactStatus);
		}
	}
	
	/**
	 * 踢掉id为contactId的联系人
	 * @param contactId
	 */
	public void kickout(Long contactId){
		// The branch taken depends on getContactStatus: connected members move to outing and wait
		// for confirmation, calling members are dropped at once, and unknown ids still send a
		// move-out with neither phone nor MemberCrn set.
		this.lock.lock();
		try{
			Message message = this.getMessage(Protocol.CBC_MOVE_MEMBER_OUT);
			ContactStatus contactStatus = new ContactStatus();
			contactStatus.id = contactId;
			if(ContactStatus.debuging){
				Log.w(LOG_TAG, "we want to kickout: id = "+contactId);
			}
			int status = this.getContactStatus(contactId);
			if(ContactStatus.debuging){
				Log.w(LOG_TAG, "status = "+status);
			}
			if(status==ContactStatus.CONNECTED_STATUS){
				//在connected对象集合中寻找，找到并删除，并将该对象ContactStatus加入到outing集合中，并向服务器发送踢掉命令
				int index = this.connected.indexOf(contactStatus);
				// Because getContactStatus counts outing as connected, a member already being
				// kicked is not found in connected and lands in the hung-up branch.
				if(index>-1){
					contactStatus = this.connected.remove(index);
					message.MemberCrn = contactStatus.phoneSid;//更新SID
					// The contains check uses Message equality; if an equal message is still
					// queued, the member has already left connected but is not added to outing.
					if(!this.sendMessagesQueue.contains(message)){
						this.sendMessagesQueue.put(message);
						this.addToTimeoutScan(contactStatus);
						this.outing.add(contactStatus);
						if(ContactStatus.debuging){
							Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
						}
					}
					if(ContactStatus.debuging){
						Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
					}
				}else{
					if(ContactStatus.debuging){
						Log.w(LOG_TAG, "Contact had hung up the phone, id = "+contactId);
					}
				}
			}else if(status==ContactStatus.CONNECTING_STATUS){
				//在calling对象集合中寻找
				int index = this.calling.indexOf(contactStatus);
				if(index>-1){
					//找到则删除对象contactStatus，向后台发送挂断命令
					contactStatus = this.calling.remove(index);
					message.MemberPhoneNum = contactStatus.phone;
					if(this.sendMessagesQueue.contains(message)){
						// The finally block still unlocks on this early return.
						return;
					}
					this.sendMessagesQueue.put(message);
					this.removeFromTimeoutScan(contactStatus);
					if(ContactStatus.debuging){
						Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT, id = "+contactId);
					}
				}
			}else{
				if(this.sendMessagesQueue.contains(message)){
					return;
				}
				this.sendMessagesQueue.put(message);
				if(ContactStatus.debuging){
					Log.w(LOG_TAG, "status is not connected or connecting");
				}
			}
		}catch(InterruptedException e){
			if(ContactStatus.debuging){
				Log.e(LOG_TAG, "send message queue put() method error",e);
			}
		}finally{
			this.lock.unlock();
		}
	}
	
	/**
	 * 踢掉id为contactId的联系人，状态不明时按号码phoneNum查找
	 * @param contactId
	 * @param phoneNum
	 */
	public void kickout(Long contactId,String phoneNum){
		// Same as kickout(Long) for ids found in calling or connected; when the id matches
		// nothing, the member is looked up by phoneNum, first in calling and then in connected.
		this.lock.lock();
		try{
			Message message = this.getMessage(Protocol.CBC_MOVE_MEMBER_OUT);
			ContactStatus contactStatus = new ContactStatus();
			contactStatus.id = contactId;
			if(ContactStatus.debuging){
				Log.w(LOG_TAG, "we want to kickout: id = "+contactId);
			}
			int status = this.getContactStatus(contactId);
			if(ContactStatus.debuging){
				Log.w(LOG_TAG, "status = "+status);
			}
			if(status==ContactStatus.CONNECTED_STATUS){
				//在connected对象集合中寻找，找到并删除，并将该对象ContactStatus加入到outing集合中，并向服务器发送踢掉命令
				int index = this.connected.indexOf(contactStatus);
				if(index>-1){
					contactStatus = this.connected.remove(index);
					message.MemberCrn = contactStatus.phoneSid;//更新SID
					if(!this.sendMessagesQueue.contains(message)){
						this.sendMessagesQueue.put(message);
						this.addToTimeoutScan(contactStatus);
						this.outing.add(contactStatus);
						if(ContactStatus.debuging){
							Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
						}
					}
					if(ContactStatus.debuging){
						Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
					}
				}else{
					if(ContactStatus.debuging){
						Log.w(LOG_TAG, "Contact had hung up the phone, id = "+contactId);
					}
				}
			}else if(status==ContactStatus.CONNECTING_STATUS){
				//在calling对象集合中寻找
				int index = this.calling.indexOf(contactStatus);
				if(index>-1){
					//找到则删除对象contactStatus，向后台发送挂断命令
					contactStatus = this.calling.remove(index);
					message.MemberPhoneNum = contactStatus.phone;
					if(this.sendMessagesQueue.contains(message)){
						return;
					}
					this.sendMessagesQueue.put(message);
					this.removeFromTimeoutScan(contactStatus);//挂断的时候移除超时
					if(ContactStatus.debuging){
						Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT, id = "+contactId);
					}
				}
			}else{
				//按id找不到对象时，改为通过phoneNum号码在两个集合中查找
				contactStatus = this.getStatusObject(this.calling, phoneNum);
				if(contactStatus!=null){
					// remove(Object) uses ContactStatus equality, and the object came from this
					// same list.
					this.calling.remove(contactStatus);
					message.MemberPhoneNum = phoneNum;
					if(this.sendMessagesQueue.contains(message)){
						return;
					}
					this.sendMessagesQueue.put(message);
					this.removeFromTimeoutScan(contactStatus);
					if(ContactStatus.debuging){
						Log.w(LOG_TAG, "status is not connected or connecting");
					}
				}else{
					contactStatus = this.getStatusObject(this.connected, phoneNum);
					if(contactStatus!=null){
						this.connected.remove(contactStatus);
						message.MemberCrn = contactStatus.phoneSid;//更新SID
						if(!this.sendMessagesQueue.contains(message)){
							this.sendMessagesQueue.put(message);
							this.addToTimeoutScan(contactStatus);
							this.outing.add(contactStatus);
							if(ContactStatus.debuging){
								Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
							}
						}
						if(ContactStatus.debuging){
							Log.w(LOG_TAG, "sendMessage CBC_MOVE_MEMBER_OUT outing.add(contactStatus), id = "+contactId);
						}
					}
				}
			}
		}catch(InterruptedException e){
			if(ContactStatus.debuging){
				Log.e(LOG_TAG, "send message queue put() method error",e);
			}
		}finally{
			this.lock.unlock();
		}
	}
	
	/**
	 * Returns the first entry whose phone equals phoneNum, or null; stored phones must be
	 * non-null.
	 */
	public ContactStatus getStatusObject(ArrayList<ContactStatus> css,String phoneNum){
		for(ContactStatus c: css){
			if(c.phone.equals(phoneNum)){
				return c;
			}
		}
		return null;
	}
	
	/**
	 * 剔除某个组中所有的号码
	 * @param groupId
	 */
	public void groupKickout(Long groupId){
		//kickout会从connected中移除对象，所以遍历其副本
		ArrayList<ContactStatus> snapshot = new ArrayList<ContactStatus>(this.connected);
		// Only connected members of the group are kicked; calling and outing members are left as
		// they are.
		for(int i=0;i<snapshot.size();i++){
			ContactStatus cs = snapshot.get(i);
			if(cs.groupId.equals(groupId)){
				this.kickout(cs.id);
			}
		}
	}
	
	/**
	 * Every message except the heartbeat reply carries the static User.usersid and User.password.
	 */
	private Message getMessage(int messageHead){
		Message message = Protocol.createMessage();
		message.MessageHead = messageHead;
		if(messageHead!=Protocol.CBC_VALIDATE_CONNECTION_OK){
			/*除心跳应答外，向后台发送的消息都要带上会议ID和会议密码*/
			message.ConfId = User.usersid;
			message.ConfPwd = User.password;
		}
		return message;
	}
	
	/**
	 * 状态修改事件，当某个对象数据状态发生变更时
	 *
	 */
	public interface StatusChangedListener{
		void statusChanged(ContactStatus contactStatus);
	}
	
	public interface InternetInterruptListener{
		
		/**
		 * 该监听器可能会在两个地方被调用，都是和网络断开连接有关系：
		 * 1、当SocketClient对象初始化的时候
		 * 2、当StatusListener对象中的receiveMessagesQueue集合中存入一个CBC_INTERNET_CONNECTION_INTERRUPT对象时
		 */
		void handler();
	}
	
	public interface LoginListener{
		/**
		 * run() passes success, and as the second flag either whether the server reported the
		 * sign-in as already existing or true for a smart sign-in.
		 */
		void action(boolean success,boolean reasonOk);
	}
	
	//-----------------------处理登陆----------------------------------//
	private LoginListener loginListener;
	
	public void setLoginListener(LoginListener iiListener){
		this.loginListener = iiListener;
	}
	
	/**
	 * The listener is stored before the lock is taken and is called from run() when the reply
	 * arrives. The user argument is only stored; the message gets its credentials from User's
	 * static fields through getMessage.
	 */
	public void login(User user,LoginListener listener){
		this.loginListener = listener;
		this.lock.lock();
		try{
			this.user = user;
			Message message = this.getMessage(Protocol.CBC_SSP_SIGN_IN);
			this.sendMessagesQueue.put(message);
		}catch(InterruptedException e){
			if(ContactStatus.debuging){
				Log.e(LOG_TAG, "send message queue put() method error",e);
			}
		}finally{
			this.lock.unlock();
		}
		
	}
	
	
	//-----------------------处理登陆----------------------------------//
	
}
