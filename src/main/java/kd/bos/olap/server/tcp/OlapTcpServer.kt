/*
 * Serves OLAP commands over raw TCP with Netty. Each connection's pipeline drops idle connections,
 * cuts the byte stream into length-prefixed frames and hands each frame to a RequestHandler. The
 * handler copies the frame out and runs the command on a cached thread pool, so slow commands do
 * not hold the event loop. execute builds request and response adapters from the JSON header,
 * calls HttpOlapSession.execute and packs the reply properties, error text and body into one
 * frame. A server-wide counter caps open connections, and a per-connection counter keeps busy
 * connections from being closed as idle.
 */
package kd.bos.olap.server.tcp

import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import io.netty.handler.codec.LengthFieldPrepender
import io.netty.handler.timeout.IdleStateEvent
import io.netty.handler.timeout.IdleStateHandler
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.HttpOlapSession
import kd.bos.olap.server.session.IOlapRequest
import kd.bos.olap.server.session.IOlapResponse
import kd.bos.olap.tools.JsonHelper
import org.slf4j.LoggerFactory

/**
 * Frames are a 4-byte length and a payload; a payload is a 4-byte header length, a JSON header and
 * the body. Request header: {"command", "properties"}; reply header: {"properties", "error"}.
 */
class OlapTcpServer(private val server: HttpOlapServer, private val port: Int, private val maxConnectSize: Int, private val readerIdleTime: Long) {
    private val logger = LoggerFactory.getLogger(OlapTcpServer::class.java)
    private val bossGroup = NioEventLoopGroup(1)
    private val workerGroup = NioEventLoopGroup()
    // Commands run here, off the event loop.
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Counts every channel that became active, including the ones closed at once for going over
     * the cap.
     */
    private val connections = AtomicInteger()

    fun start() {
        // bind(...).sync() blocks until the port is bound and throws if binding fails. start does
        // not wait for the channel to close.
        ServerBootstrap().group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    // The decoder reads a 4-byte length that excludes itself and strips it (the
                    // last argument, 4), so RequestHandler gets only the payload. The prepender
                    // adds the same kind of length to each reply. The idle handler raises an event
                    // after readerIdleTime seconds with no reads.
                    ch.pipeline().addLast(
                        IdleStateHandler(readerIdleTime, 0, 0, TimeUnit.SECONDS),
                        LengthFieldBasedFrameDecoder(Int.MAX_VALUE, 0, 4, 0, 4),
                        LengthFieldPrepender(4),
                        RequestHandler()
                    )
                }
            })
            .bind(port).sync()
    }

    fun close() {
        bossGroup.shutdownGracefully()
        workerGroup.shutdownGracefully()
        executor.shutdown()
    }

    /**
     * initChannel creates a new instance for each connection, so running counts only this
     * connection's commands.
     */
    private inner class RequestHandler : SimpleChannelInboundHandler<ByteBuf>() {
        private val running = AtomicInteger()

        override fun channelActive(ctx: ChannelHandlerContext) {
            // With maxConnectSize 1, a second connection raises the count to 2 and is closed. Its
            // channelInactive then brings the count back to 1.
            if (connections.incrementAndGet() > maxConnectSize) {
                ctx.close()
                return
            }
            super.channelActive(ctx)
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            connections.decrementAndGet()
            super.channelInactive(ctx)
        }

        override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
            // An idle connection is closed, unless a command of it is still running.
            if (evt is IdleStateEvent && running.get() == 0) {
                ctx.close()
                return
            }
            super.userEventTriggered(ctx, evt)
        }

        override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
            // The frame is released when channelRead0 returns, so the bytes are copied into arrays
            // before the work moves to another thread.
            val header = ByteArray(msg.readInt()).also { msg.readBytes(it) }
            val body = ByteArray(msg.readableBytes()).also { msg.readBytes(it) }
            // The counter goes up before the hand-off, so an idle event cannot close the
            // connection while the command waits or runs.
            running.incrementAndGet()
            executor.execute {
                try {
                    ctx.writeAndFlush(execute(header, body))
                } finally {
                    running.decrementAndGet()
                }
            }
        }

        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            logger.error("tcp connection error", cause)
            ctx.close()
        }
    }

    private fun execute(header: ByteArray, body: ByteArray): ByteBuf {
        // Keeps headers in the order the command set them. A null value stays in the map as a JSON
        // null entry.
        val properties = LinkedHashMap<String, String?>()
        val output = ByteArrayOutputStream()
        // error is null on success. On failure it is the exception message, or its toString when
        // the message is null.
        val error = try {
            val node = JsonHelper.mapper.readTree(header)
            val requestProperties = HashMap<String, String>()
            // Properties that are JSON null are skipped. Other values become text, so a number 5
            // arrives as "5".
            node.path("properties").fields().forEach { if (!it.value.isNull) requestProperties[it.key] = it.value.asText() }
            val request = object : IOlapRequest {
                override fun getProperty(name: String, defaultValue: String): String = requestProperties[name] ?: defaultValue
                override val inputStream: InputStream = ByteArrayInputStream(body)
            }
            val response = object : IOlapResponse {
                override fun setProperty(name: String, value: String?) {
                    properties[name] = value
                }
                override val outputStream: OutputStream = output
            }
            val result = HttpOlapSession.execute(server, node.path("command").asText(), request, response)
            // On failure, the body holds only what the command wrote to the response stream before
            // it failed.
            output.write(result.toByteArray(Charsets.UTF_8))
            null
        } catch (e: Throwable) {
            e.message ?: e.toString()
        }
        val replyHeader = JsonHelper.mapper.writeValueAsBytes(mapOf("properties" to properties, "error" to error))
        // The capacity is exact: 4 bytes of header length, the header and the body. The outer
        // frame length comes from LengthFieldPrepender.
        return Unpooled.buffer(4 + replyHeader.size + output.size())
            .writeInt(replyHeader.size).writeBytes(replyHeader).writeBytes(output.toByteArray())
    }
}
