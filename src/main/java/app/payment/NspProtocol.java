/*
 * Splits byte messages into numbered, CRC-checked blocks and exchanges them with a peer over a
 * Transport, answering each block with one ACK or NAK byte. send cuts the message into blocks of
 * the shared static blockSize. Its first frame carries a 10-byte header with the total length, the
 * block size and the block number; later frames carry only STX and a two-byte block number. send
 * resends a block until it is acknowledged or three attempts are used up. receive mirrors this:
 * readHeader collects the 8-byte header, the rest of block 0 is read and checked inline, and
 * readNextBlock fetches each later block, discarding pending input and sending NAK on any failure.
 * A peer header whose second byte is 5 or more makes readHeader raise the static blockSize, so one
 * receive changes the frame size of all later sends, and the static terminal, when set, is sent
 * progress messages during long sends.
 */
package app.payment;

import java.util.Locale;
import java.util.logging.Level;
import app.handler.BaseHandler;
import ui.DisplayMessage;
import ui.MessageType;
import model.ConnectionKind;

/**
 * Holds no state of its own beyond the Transport, so every frame layout, timeout and retry count
 * lives in the methods below.
 */
public final class NspProtocol {
    // MEMBERS SECTION ##################################################################
    private final Transport link;
    /**
     * Used both as the value compared against incoming control bytes and as the one-byte payload
     * passed to link.send.
     */
    private static final byte[] ack = {0x06};
    private static final byte[] nak = {0x15};
    /**
     * Static, so it is shared by every instance. readHeader can raise it to 32768, and that
     * changes the frame size of every later send.
     */
    private static int blockSize = 2048;
    /**
     * Public and static, so whatever handler is set here gets the progress messages of every
     * instance's send; when it or its listener is null, progress is skipped.
     */
    public static BaseHandler terminal;


    // CONSTRUCTOR SECTION ##############################################################
    public NspProtocol(Transport link) {
        // The instance only stores the Transport; the block size it sends with still comes from
        // the static field.
        this.link = link;
    }

    // METHODS SECTION ##################################################################

    private int readHeader(byte[] buffer, TerminalState length, int timeout) {
        // Fills buffer[0..7] and the length holder; returns 1 on a valid header, 0 on a timeout
        // and -1 on a broken connection or a bad STX, model byte or length, and receive counts
        // both 0 and -1 as a failed attempt.
        final NepLogger logger = NepLogger.instance;
        int bytesReceived;
        int index = 0;

        if (logger.isLoggable(Level.FINE))
            logger.fine("NSP::readHeader() header recv before");
        do {
            // Loop for read and check the header
            bytesReceived = link.receive(buffer, index, 8 - index, timeout, false);
            if (bytesReceived < 0) {
                logger.warning("NSP::readHeader() broken connection");
                return -1;
            }
            if (bytesReceived == 0) {
                logger.warning("NSP::readHeader() TimeOut");
                return 0;
            }
            if (logger.isLoggable(Level.FINE))
                logger.fine("NSP::readHeader() " + bytesReceived + " chars received");

            index += bytesReceived;
            // Only the first read waits for the caller's timeout; once any header byte has
            // arrived, the remaining bytes get a fixed 1500.
            timeout = 1500;

            // Check if a dead ACK is received in the trash
            if (buffer[0] == ack[0]) {
                logger.warning("NSP::readHeader() Multiple ACK received");

                // Remove header char
                for (int i = 0; i < index - 1; ++i) {
                    buffer[i] = buffer[i + 1];
                }
                --index;
                buffer[index] = (byte) 0;
            } else if (buffer[0] == nak[0]) {    // Check if a dead NAK is received in the trash
                logger.warning("NSP::readHeader() Trash beginning NAK");

                // Remove header char
                for (int i = 0; i < index - 1; ++i)
                    buffer[i] = buffer[i + 1];
                --index;
                buffer[index] = (byte) 0;
            }
        } while (index < 8);


        if (logger.isLoggable(Level.FINE))
            logger.fine("NSP::readHeader() header recv after");

        if ((buffer[0] & 0xFF) != 2) {
            logger.warning("NSP::readHeader() bad mess 2");
            return -1;
        }
        // The byte must be 0 to 32; anything larger rejects the whole header.
        if ((buffer[1] & 0xFF) > 32) {
            logger.warning("NSP::readHeader() bad mess 3");
            return -1;
        }
        if ((buffer[1] & 0xFF) >= 5) {
            // This is the same byte slot that send fills with mcr_model. A value of 5 or more
            // switches the shared block size for all later sends.
            blockSize = 0x8000;//32768
        }

        // Retrieve the length from the header
        length.state = (buffer[2] & 0xFF) * 256 * 256 * 256 + (buffer[3] & 0xFF) * 256 * 256 + (buffer[4] & 0xFF) * 256 + (buffer[5] & 0xFF);
        // Caps the length at ten million bytes, which also bounds the message array receive
        // allocates from it.
        if (length.state < 0 || length.state > 10000000) {
            logger.warning("NSP::readHeader() bad length: " + length.state);
            return -1;
        }

        return 1;
    }

    /**
     * Reads exactly nbByteToRead bytes of a later frame (STX, two-byte block number, data, ETX,
     * CRC) and returns it only if STX, the block number and the CRC all match; any timeout, broken
     * link or mismatch gives null.
     */
    private byte[] readNextBlock(int nbByteToRead, int currentBloc) {
        final NepLogger logger = NepLogger.instance;
        int maxLengthToRead;
        int index = 0;
        byte[] buffer;
        int blockNumber;

        if (logger.isLoggable(Level.FINE))
            logger.fine("NSP::readNextBlock() start, nbByteToRead: " + nbByteToRead);
        buffer = new byte[nbByteToRead];
        // The variable serves first as the timeout passed to receive and then as the returned
        // count; e.g. a 2054-byte frame waits 2054/4 + 2000 = 2513 for the first read.
        maxLengthToRead = nbByteToRead / 4 + 2000;
        do {
            maxLengthToRead = link.receive(buffer, index, nbByteToRead - index, maxLengthToRead, false);
            if (maxLengthToRead < 0) {
                logger.warning("NSP::readNextBlock() broken connection");
                return null;
            }
            if (maxLengthToRead == 0) {
                logger.warning("NSP::readNextBlock() TimeOut");
                return null;
            }
            if (logger.isLoggable(Level.FINE))
                logger.fine("NSP::readNextBlock() RECV2 FROM COM 3");

            index += maxLengthToRead;
            // Each later read's timeout shrinks with the bytes still missing, plus 1500.
            maxLengthToRead = (nbByteToRead - index) / 4 + 1500;
        } while (maxLengthToRead >= 0 && index != nbByteToRead);

        if ((buffer[0] & 0xFF) != 2) {
            logger.warning("NSP::readNextBlock() bad mess 2");   // Not A STX
            return null;
        }
        // Big-endian block number; a block from the wrong position is rejected rather than stored
        // at the wrong offset.
        blockNumber = (buffer[1] & 0xFF) * 256 + (buffer[2] & 0xFF);
        if (blockNumber != currentBloc) {
            // Not the same expected block number as require
            logger.warning("NSP::readNextBlock() bad bloc: (" + blockNumber + ") != (" + currentBloc + ")");
            return null;
        }
        // The CRC covers everything before its own two bytes, including STX and ETX, and is stored
        // big-endian in the last two bytes.
        if (!Crc16.check(buffer, nbByteToRead - 2,
                ((buffer[nbByteToRead - 2] & 0xFF) * 256 + (buffer[nbByteToRead - 2 + 1] & 0xFF))))
            return null;   // CRC Not ok
        return buffer;
    }


    /**
     * Message Send Function.
     *
     * @param message   the message to send
     * @param mcr_model the MCR model
     * @return connection status
     */
    public final int send(byte[] message, byte mcr_model) {
        // Sized for the first frame, the largest: data plus the 10-byte header, ETX and two CRC
        // bytes; later frames need only 6 bytes around the data, so they fit too.
        byte[] buffer = new byte[blockSize + 10 + 1 + 2];
        int messageLength = message.length;
        // Rounds up, e.g. 5000 bytes with blockSize 2048 give 2 full blocks plus 904 bytes, so 3
        // blocks; an empty message gives 0 blocks, nothing is sent and 1 is returned.
        int nbBloc = (messageLength / blockSize);
        int nbByteToSend;
        byte[] response;

        // Time of the last progress notification
        long currentTime = 0L;
        if ((messageLength % blockSize) != 0)
            ++nbBloc;
        final NepLogger logger = NepLogger.instance;
        logger.info("NSP::send() start, len: " + messageLength);
        // One counter is shared by timeouts, NAKs and trash for the current block and is reset to
        // 3 on each ACK, so each block gets three attempts in total.
        int resendAttemptAllowed = 3;
        for (int current_block = 0; current_block < nbBloc; ++current_block) {

            /** Send Message part **/
            if (current_block == 0) {
                if (nbBloc == 1) {
                    // If we have only one block to send
                    nbByteToSend = messageLength;
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("NSP::send() FIRST AND LAST");
                } else {
                    // If it is the first block
                    nbByteToSend = blockSize;
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("NSP::send() FIRST");
                }
                // Compute first part of the header
                buffer[0] = 2;
                // Second header byte; readHeader on the peer's side of this code rejects values
                // above 32 and switches to 32768-byte blocks at 5 or more.
                buffer[1] = mcr_model;
                // Compute the Header with the message length
                buffer[2] = (byte) (messageLength / (256 * 256 * 256));
                buffer[3] = (byte) (messageLength / (256 * 256));
                buffer[4] = (byte) (messageLength / 256);
                buffer[5] = (byte) (messageLength % 256);
                // Compute the Header with the block size
                buffer[6] = (byte) (blockSize / 256);
                buffer[7] = (byte) (blockSize % 256);
                // Compute the Header with BlocNumber
                buffer[8] = (byte) (current_block / 256);
                buffer[9] = (byte) (current_block % 256);
                // Copy block Data
                System.arraycopy(message, 0, buffer, 10, nbByteToSend);
                // Adds the 10 header bytes, ETX and the two CRC bytes to get the full frame
                // length.
                nbByteToSend += 10 + 1 + 2;
            } else {		// 1 < Bloc > Max - 1

                if (current_block == (nbBloc - 1)) {	// if last block
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("NSP::send() LAST");

                    nbByteToSend = blockSize;
                    // The last block carries the remainder, or a full block when the length
                    // divides evenly, e.g. 904 bytes for a 5000-byte message.
                    if ((messageLength % blockSize) != 0)
                        nbByteToSend = messageLength % blockSize;
                } else {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("NSP::send() NEXT");

                    nbByteToSend = blockSize;
                }
                // frame[0] => STX
                buffer[0] = 2;
                // Later frames carry no length or size, only the block number, so the receiver
                // must already know both from the first frame.
                buffer[1] = (byte) (current_block / 256);
                buffer[2] = (byte) (current_block % 256);
                // frame[3..dataLen] => Data
                System.arraycopy(message, current_block * blockSize,
                        buffer, 3, nbByteToSend);
                nbByteToSend += 3 + 1 + 2;
            }
            // ETX
            buffer[nbByteToSend - 3] = 3;
            int crc = Crc16.compute(buffer, nbByteToSend - 2);
            // Append the CRC
            buffer[nbByteToSend - 2] = (byte) (crc / 256);
            buffer[nbByteToSend - 1] = (byte) (crc % 256);

            // Progress is shown only for transfers of more than 10 blocks; currentTime starts at
            // 0, so the first block is reported at once.
            if (nbBloc > 10) {
                try {
                    // Notify the download progress at most once per second
                    if (System.currentTimeMillis() >
                            currentTime + 1000) {

                        if (terminal != null) {

                            if (terminal.listener != null) {

                                final String what = String.format(
                                        Locale.getDefault(),
                                        "TELECHARGEMENT EN COURS\n     %d %%", (current_block * blockSize) * 100 / messageLength);
                                terminal.listener.postUIRequest(
                                        // Then we signal with a display Message object
                                        new DisplayMessage(
                                                MessageType.MESSAGE, what, ConnectionKind.TERMINAL_FILE_LOADING));
                                // Remember when the progress was last notified
                                currentTime = System.currentTimeMillis();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Print StackTrace
                    e.printStackTrace();
                    // Log the error
                    logger.severe("NSP::send() " + e);
                }
            }

            boolean continueLoop;
            do {
                // A short write ends the whole send with -1 and no retry.
                if (link.send(buffer, nbByteToSend) != nbByteToSend) {
                    // If sending is failed
                    logger.severe("NSP::send() status ERROR");
                    return -1;
                }
                /* CONTROL BLOC RECEIVED */
                response = new byte[2];
                int maxLengthToRead;
                // The wait for the control byte scales with the frame, e.g. a 2061-byte frame
                // waits 2061/4 + 3500 = 4015.
                maxLengthToRead = nbByteToSend / 4 + 3500;
                // Reads one control byte; the last argument is true only when this is the final
                // attempt.
                maxLengthToRead = link.receive(response, 0, 1, maxLengthToRead, resendAttemptAllowed == 1);
                continueLoop = false;
                if (maxLengthToRead == 0) {
                    --resendAttemptAllowed;
                    if (resendAttemptAllowed > 0) {
                        logger.severe("NSP::send() Ack not Received new try");
                        // Send a NAK
                        link.send(nak, 1);
                        continueLoop = true;
                    } else {
                        logger.severe("NSP::send() Ack not Received : 3 tries already failed");
                        // Only this case returns 0, telling the caller that no reply came after
                        // three waits, unlike the -1 returned for NAKs, trash and broken links.
                        return 0;
                    }
                } else if (maxLengthToRead < 0) {
                    logger.severe("NSP::send() broken connection we don't retry");
                    return -1;
                } else {
                    // Drains any further pending bytes one at a time with a timeout of 10 until a
                    // read does not return exactly 1 byte; each read goes into response[0], so the
                    // checks below see the byte left there after the drain.
                    if ((response[0] != ack[0]) && (response[0] != nak[0])) {
                        int trash = 0;
                        do {
                            maxLengthToRead = link.receive(response, 0, 1, 10, false);
                            if (maxLengthToRead > 0)
                                trash += maxLengthToRead;
                        } while (maxLengthToRead == 1);
                        if (trash > 0)
                            logger.severe("NSP::send() " + trash + " char(s) trashed");
                    }

                    if (response[0] == ack[0]) {
                        if (logger.isLoggable(Level.FINE))
                            logger.fine("NSP::send() ACK Received maxLengthToRead: " + maxLengthToRead);
                        // The block was accepted, so the next block starts again with three
                        // attempts.
                        resendAttemptAllowed = 3;
                    } else if (response[0] == nak[0]) {
                        --resendAttemptAllowed;
                        if (resendAttemptAllowed > 0) {
                            logger.severe("NSP::send() NAK Received new try");
                            continueLoop = true;
                        } else {
                            logger.severe("NSP::send() NAK Received : 3 tries already failed");
                            return -1;
                        }
                    } else {
                        --resendAttemptAllowed;
                        if (resendAttemptAllowed > 0) {
                            logger.severe("NSP::send() TRASH Received new try");
                            continueLoop = true;
                        } else {
                            logger.severe("NSP::send() TRASH Received : 3 tries already failed");
                            return -1;
                        }
                    }
                }
            } while (continueLoop);
        }

        // After a transfer big enough to have shown progress, a final loaded message is posted.
        if (nbBloc > 10) {
            try {
                if (terminal != null && terminal.listener != null) {
                    terminal.listener.postUIRequest(new DisplayMessage(MessageType.MESSAGE, "OK", ConnectionKind.TERMINAL_FILE_LOADED));
                }
            } catch (Exception e) {
                // Print StackTrace
                e.printStackTrace();

                // Log the error
                logger.severe("NSP::send() " + e);
            }
        }
        // 1 means every block was acknowledged.
        return 1;
    }

    /**
     * Message Recv Function.
     *
     * @param timeout the timeout for the first header
     * @return response message
     */
    public final byte[] receive(int timeout) {
        // Returns the reassembled message or null when block 0 or any later block fails three
        // times; block 0 must arrive within three header-plus-body attempts and each later block
        // gets its own three tries.
        final NepLogger logger = NepLogger.instance;
        byte[] response = null;
        int bloc;
        int resendAttemptAllowed;
        // These holders let readHeader report the length back. The local blockSize shadows the
        // static field, so received sizes never change how this side sends.
        final TerminalState messageLength = new TerminalState(this, 0);
        final TerminalState blockSize = new TerminalState(this, 0);
        final TerminalState nbByteToRead = new TerminalState(this, 0);
        final TerminalState nbBloc = new TerminalState(this, 0);


        if (logger.isLoggable(Level.FINE))
            logger.fine("NSP::recv() start");
        resendAttemptAllowed = 3;
        do {
            if (logger.isLoggable(Level.FINE))
                logger.fine("NSP::readFirstBlock() start " + timeout);
            // A fresh header buffer per attempt keeps bytes from a failed try out of the next one.
            byte[] header = new byte[8];

            boolean success = false;

            if (readHeader(header, messageLength, timeout) > 0) {
                // Two unsigned bytes give 0 to 65535, so the check below only has to reject 0,
                // which would otherwise divide by zero.
                blockSize.state = (header[6] & 0xFF) * 256 + (header[7] & 0xFF);
                if (blockSize.state <= 0) {
                    // bad size header (0 or negative)
                    logger.warning("NSP::readFirstBlock() Bad header");
                } else {
                    // good size header
                    int index = 0;
                    // E.g. messageLength 5000 and blockSize 2048 give 2, raised to 3 below because
                    // 904 bytes are left over.
                    nbBloc.state = messageLength.state / blockSize.state;

                    if ((messageLength.state % blockSize.state) != 0) {
                        // if there is not a multiple.
                        ++nbBloc.state;
                        if (logger.isLoggable(Level.FINE))
                            logger.fine("NSP::readFirstBlock() nbBloc: " + nbBloc.state);
                    }

                    if (nbBloc.state <= 1) {
                        // 1 bloc (or an empty message)
                        if (logger.isLoggable(Level.FINE))
                            logger.fine("NSP::readFirstBlock() 1 block");
                        nbByteToRead.state = messageLength.state;
                    } else {
                        // not 1 bloc. many blocks.
                        if (logger.isLoggable(Level.FINE))
                            logger.fine("NSP::readFirstBlock() many blocks");
                        nbByteToRead.state = blockSize.state;
                    }

                    // add block number + ETX + CRC length
                    nbByteToRead.state += 2 + 1 + 2;
                    response = new byte[nbByteToRead.state];

                    int bytesReceived;
                    do {
                        // Receive the message content
                        bytesReceived = link.receive(response, index, nbByteToRead.state - index,
                                (nbByteToRead.state - index) / 4 + 1500, false);
                        if (bytesReceived < 0) {
                            // if an error occured
                            logger.warning("NSP::readFirstBlock() broken connection");
                            // Leaving the loop early leaves index short of the frame size, which
                            // the check below treats as a failed attempt.
                            break;
                        } else if (bytesReceived == 0) {
                            // if no data received
                            logger.warning("NSP::readFirstBlock() TimeOut");
                            break;
                        } else {
                            // receiving ok
                            if (logger.isLoggable(Level.FINE))
                                logger.fine("NSP::readFirstBlock()" + bytesReceived + " chars received");
                        }

                        index += bytesReceived;

                    } while (bytesReceived >= 0 && (index != nbByteToRead.state));

                    // Check the block only when it was completely received
                    if (index == nbByteToRead.state) {
                        bloc = ((response[0] & 0xFF) * 256) + (response[1] & 0xFF);

                        if (bloc != 0) {
                            // No expected block number
                            logger.warning("NSP::readFirstBlock() bad bloc: (" + bloc + ") != 0)");
                        } else {
                            // The CRC is chained over the 8 header bytes and then the body up to
                            // ETX, so it covers the same run of bytes the sender's single CRC
                            // covered.
                            int crc = Crc16.update(header, 8, 0xFFFF);
                            crc = Crc16.update(response, nbByteToRead.state - 2, crc);
                            if (crc != (response[nbByteToRead.state - 2] & 0xFF) * 256 + (response[nbByteToRead.state - 2 + 1] & 0xFF)) {
                                // wrong crc
                                logger.severe("NSP::readFirstBlock() CRC ERROR");
                            } else {
                                if (logger.isLoggable(Level.FINE))
                                    logger.fine("NSP::readFirstBlock() CRC OK");
                                // crc ok
                                success = true;
                            }
                        }
                    }
                }
            }

            if (success) {
                // If the message is received correctly
                // Send Ack to server
                link.send(ack, 1);
                if (logger.isLoggable(Level.FINE))
                    logger.fine("NSP::recv() messageLength: " + messageLength.state);
                break;
            } else {
                // Communication or CRC errors
                // Send Nack to the server
                link.discard();

                link.send(nak, 1);
                --resendAttemptAllowed;
                // Retries after the first wait 3500 for the header instead of the caller's
                // timeout.
                timeout = 3500;
            }
        } while (resendAttemptAllowed != 0);
        if (resendAttemptAllowed == 0)
            return null;

        // Sized from the header's length, so later blocks are written straight into their final
        // place.
        byte[] message = new byte[messageLength.state];
        // Skips the two block-number bytes and drops ETX and CRC, e.g. a 2053-byte block 0 yields
        // 2048 data bytes.
        System.arraycopy(response, 2, message, 0,
                nbByteToRead.state - 5);

        bloc = 1;
        while (bloc < nbBloc.state) {
            if (bloc != (nbBloc.state - 1)) {
                // not last bloc
                if (logger.isLoggable(Level.FINE))
                    logger.fine("NSP::recv() MID");
                // Later frames have STX, two block-number bytes, ETX and two CRC bytes around the
                // data, hence 6 extra bytes.
                nbByteToRead.state = blockSize.state + 3 + 1 + 2;
            } else {
                // last bloc
                if (logger.isLoggable(Level.FINE))
                    logger.fine("NSP::recv() LAST");
                // Same remainder rule as send, e.g. block 2 of a 5000-byte message reads 904 + 6 =
                // 910 bytes.
                if ((messageLength.state % blockSize.state) != 0) {
                    // if the message length is not a multiple of the block size
                    nbByteToRead.state = messageLength.state % blockSize.state;
                    nbByteToRead.state += 3 + 1 + 2;
                } else {
                    // if it is
                    nbByteToRead.state = blockSize.state + 3 + 1 + 2;
                }
            }
            int current_try = 3;
            do {
                response = readNextBlock(nbByteToRead.state, bloc);
                if (response != null) {
                    link.send(ack, 1);
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("NSP::recv() nbByteToRead: " + nbByteToRead.state);
                    break;
                }
                // As for block 0, pending input is discarded before each NAK so the resent block
                // is read from its start.
                link.discard();

                link.send(nak, 1);
                --current_try;
            } while (current_try != 0);
            if (current_try == 0)
                return null;
            // Data starts after STX and the block number and lands at blockSize * bloc, e.g. block
            // 2 goes to offset 4096, which needs every earlier block to be full.
            System.arraycopy(response, 3, message, blockSize.state * bloc,
                    nbByteToRead.state - 6);

            ++bloc;
        }
        if (logger.isLoggable(Level.FINE))
            logger.fine("NSP::recv() end");
        return message;
    }
}
