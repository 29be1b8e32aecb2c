package expo.modules.audiorecord

/**
 * 流发送器回调接口
 * 定义音频流发送过程中的各种事件通知方法
 */
interface StreamerCallback {
    /**
     * 当流发送完成时调用
     * @param meetingId 会议ID
     */
    fun streamCompleted(meetingId: String)
    
    /**
     * 当接收到流状态更新时调用
     * @param newState 状态
     * @param meetingId 会议ID
     */
    fun onStreamStatusUpdate(newState: String, meetingId: String)
    
    /**
     * 当接收到流日志时调用
     * @param message 日志内容
     */
    fun onStreamLog(message: String)
}
