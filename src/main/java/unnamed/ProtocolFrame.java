/*
 * Decodes a binary message frame whose first byte selects its kind, and exposes the decoded fields
 * as strings or counts. The byte-array constructor hands the frame to parse. For each known kind,
 * parse reads a run of fields, each a signed length byte followed by that many bytes, and gives
 * whatever bytes remain to a final field. Each getter checks type before returning its field, so
 * asking for a field of the wrong kind yields an empty string or -1. The String constructor skips
 * parsing and sets only type and the public name.
 */
package unnamed;

public final class ProtocolFrame {

  /**
   * Frame kind, set from frame[0] by parse or given to the String constructor; every getter checks
   * it before returning its field.
   */
  public byte type = 0;

  //En un mail
  private byte senderLength = 0;
  private byte[] sender = null;
  private byte subjectLength;
  private byte[] subject = null;
  private byte publicNameLength;
  private byte[] publicName;
  private byte mailCodeLength;
  private byte[] mailCode;
  private byte[] mailSummary;
  private byte[] payload;

  //En un post
  private byte channelNameLength;
  private byte[] channelName;
  private byte[] postTitle;
  private byte postLength;
  private byte blogCodeLength;
  private byte[] blogCode;
  private byte[] rest;

  //Para un comment
  private byte[] first;
  private byte firstLength;
  private byte[] second;
  private byte secondLength;
  private byte[] remainder;

  private byte codeLength;
  private byte[] code;

  /**
   * The four counts are filled only when type is 18.
   */
  private int unreadMailCount;

  private int buddyRequestCount;

  private int fileCount;

  private int blogCommentCount;

  /**
   * Anything parse throws reaches the caller, such as an index error from a frame shorter than its
   * length bytes claim.
   */
  public ProtocolFrame(byte[] frame) throws Exception{
    parse(frame);
  }

  /**
   * No parsing happens here, so every field except type and publicName stays unset, and getBytes
   * uses the platform default charset.
   */
  public ProtocolFrame(String message, int type) {
    this.type = (byte)type;
    publicName = message.getBytes();
  }

  public final String getSender(){
    if ((type == 10) && (sender != null)){
      return new String(sender);
    }
    return "";
  }

  /**
   * The text stops at the first byte equal to -1 (0xFF), which acts as a terminator:
   * {'h','i',-1,'x'} gives "hi".
   */
  public final String getSubject(){
    if ((type == 10) && (subject != null)){
      int i=0;
      while ((i<subject.length) && (subject[i]!=-1))
        i++;
      return new String(subject, 0, i);
    }
    return "";
  }

  public final String getChannelName(){
    if ((type == 13) && (channelName != null)){
      int i=0;
      while ((i<channelName.length) && (channelName[i]!=-1))
        i++;
      return new String(channelName, 0, i);
    }
    return "";
  }
  
  public final String getBlogCode(){
    if ((type == 13) && (channelName != null)){
      int i=0;
      while ((i<blogCode.length) && (blogCode[i]!=-1))
        i++;
      return new String(blogCode, 0, i);
    }
    return "";
  }
  
  public final String getPostTitle(){
    if (((type == 13) || (type == 12) || (type == 15)) && (postTitle != null)){
      int i=0;
      while ((i<postTitle.length) && (postTitle[i]!=-1))
        i++;
      return new String(postTitle, 0, i);
    }
    return "";
  }

  public final String getPublicName(){
    if (publicName != null){
      return new String(publicName);
    }
    return "";
  }

  public final String getRemainder(){
    if (((type == 15) || (type == 13) || (type == 16)) && (remainder != null)){
      return new String(remainder);
    }
    return "";
  }

  public final String getRest() {
    if ((type == 12) && (rest != null)){
      return new String(rest);
    }
    return "";
  }

  public final String getFirst(){
    if ((type == 12) && (first != null)){
      return new String(first);
    }
    return "";
  }

  public final String getCode(){
    if ((type == 16) && (code != null)){
      return new String(code);
    }
    return "";
  }

  public final int getUnreadMailCount(){
    if (type == 18)
      return unreadMailCount;
    return -1;
  }

  public final int getFileCount(){
    if (type == 18)
      return fileCount;
    return -1;
  }

  public final int getBuddyRequestCount(){
    if (type == 18)
      return buddyRequestCount;
    return -1;
  }

  public final int getBlogCommentCount(){
    if (type == 18)
      return blogCommentCount;
    return -1;
  }

  /**
   * An empty frame throws at frame[0]. A type not handled below leaves every field unset.
   */
  private void parse(byte[] frame) throws Exception{
    int count;
    String s = "";
    type = frame[0];

    switch(type){

    //Mailbox mail
    case 10:
      // Offsets chain from earlier lengths: for {10,2,'a','b',1,'x',1,'s',1,'c','h','i'}, sender
      // is bytes 2-3, the name length sits at 4, the subject length at 6, the code length at 8,
      // and the summary is bytes 10-11.
      senderLength = frame[1];
      sender = new byte[senderLength];
      for (int i=0;i<senderLength;i++)
        sender[i] = frame[i + 2];

      publicNameLength = frame[senderLength + 2];
      publicName = new byte[publicNameLength];
      for (int i=0; i<publicNameLength; i++)
        publicName[i] = frame[senderLength+3+i];

      subjectLength = frame[senderLength + publicNameLength + 3];
      subject = new byte[subjectLength];
      for (int i=0; i<subjectLength; i++){
        subject[i] = frame[4 + senderLength + publicNameLength + i];
      }

      mailCodeLength = frame[senderLength + publicNameLength + subjectLength + 4];

      mailCode = new byte[mailCodeLength];
      for (int i=0; i<mailCodeLength; i++)
        mailCode[i] = frame[senderLength + publicNameLength + subjectLength + 5 + i];

      // The summary takes everything after the mail code; if the lengths add up to more than the
      // frame holds, this goes negative and the allocation throws.
      int finalLength = frame.length - (senderLength + publicNameLength + subjectLength + mailCodeLength + 5);
      mailSummary = new byte[finalLength];
      for (int i=0; i<finalLength; i++){
          mailSummary[i] = frame[senderLength + publicNameLength + subjectLength + mailCodeLength + 5 + i];
      }

      break;


    case 11:
      // Types 11 and 14 share this layout: one length-prefixed name, then a payload made of every
      // remaining byte.
      publicNameLength = frame[1];
      publicName = new byte[publicNameLength];

      for (int i=0; i<publicNameLength; i++)
        publicName[i] = frame[2 + i];

      finalLength = frame.length - (2 + publicNameLength);
      payload = new byte[finalLength];
      for (int i=0; i<finalLength; i++)
        payload[i] = frame[i + publicNameLength + 2];

      break;

    //Comment
    case 12:
      // Comment layout: two length-prefixed fields, then the remaining bytes in rest.
      firstLength = frame[1];
      first = new byte[firstLength];
      for (int i=0; i<firstLength; i++)
        first[i] = frame[2 + i];

      secondLength = frame[2 + firstLength];
      second = new byte[secondLength];
      for (int i=0; i<secondLength; i++)
        second[i] = frame[3 + firstLength + i];

      int rlength = frame.length - (3 + firstLength + secondLength);
      rest = new byte[rlength];
      for (int i=0; i<rlength; i++)
        rest[i] = frame[3 + firstLength + secondLength + i];
      break;

    //Post
    case 13:
      // Post layout: channel name, public name, title and blog code, each length-prefixed, then
      // the remaining bytes in remainder.
      channelNameLength = frame[1];
      channelName = new byte[channelNameLength];
      for (int i=0; i<channelNameLength; i++)
        channelName[i] = frame[2 + i];

      publicNameLength = frame[2 + channelNameLength];
      publicName = new byte[publicNameLength];
      for (int i=0; i<publicNameLength; i++)
        publicName[i] = frame[3 + channelNameLength + i];

      postLength = frame[3 + channelNameLength + publicNameLength];
      postTitle = new byte[postLength];
      for (int i=0; i<postLength; i++)
        postTitle[i] = frame[4 + channelNameLength + publicNameLength + i];


      blogCodeLength = frame[4 + channelNameLength + publicNameLength + postLength];
      blogCode = new byte[blogCodeLength];
      for (int i=0; i<blogCodeLength; i++)
        blogCode[i] = frame[5 + channelNameLength + publicNameLength + postLength + i];

      // Remainder starts at 5 plus the four lengths, one header byte per field plus the type byte.
      int remainderLength = frame.length - (5 + channelNameLength + publicNameLength + postLength + blogCodeLength);
      remainder = new byte[remainderLength];
      for (int i=0; i<remainderLength; i++)
        remainder[i] = frame[5 + channelNameLength + publicNameLength + postLength + blogCodeLength + i];

      break;

    case 14:
      publicNameLength = frame[1];
      publicName = new byte[publicNameLength];

      for (int i=0; i<publicNameLength; i++)
        publicName[i] = frame[2 + i];

      finalLength = frame.length - (2 + publicNameLength);
      payload = new byte[finalLength];
      for (int i=0; i<finalLength; i++)
        payload[i] = frame[i + 2 + publicNameLength];
      break;

      //New channel post or empty channel
    case 15:
      publicNameLength = frame[1];
      publicName = new byte[publicNameLength];
      for (int i=0; i<publicNameLength; i++)
        publicName[i] = frame[2 + i];

      // A name whose first byte is the character '0' is replaced by "anonymous"; a zero-length
      // name makes this index throw.
      if (publicName[0] == '0'){
        publicName ="anonymous".getBytes();
      }

      postLength = frame[publicNameLength + 2];
      postTitle = new byte[postLength];
      for (int i=0; i<postLength; i++)
        postTitle[i] = frame[publicNameLength+3+i];

      rlength = frame.length - (3 + publicNameLength + postLength);
      remainder = new byte[rlength];
      for (int i=0; i<rlength; i++)
        remainder[i] = frame[3 + publicNameLength + postLength + i];

      break;

      //Comprobacion
    case 16:
      // Layout: a length-prefixed name and code, then the remaining bytes in remainder.
      publicNameLength = frame[1];
      publicName = new byte[publicNameLength];
      for (int i=0; i<publicNameLength; i++)
        publicName[i] = frame[2 + i];

      codeLength = frame[2 + publicNameLength];
      code = new byte[codeLength];
      for (int i=0; i<codeLength; i++)
        code[i] = frame[3 + publicNameLength + i];

      rlength = frame.length - (3 + publicNameLength + codeLength);
      remainder = new byte[rlength];
      for (int i=0; i<rlength; i++)
        remainder[i] = frame[3 + publicNameLength + codeLength + i];

      break;

      //Alarm
    case 18:
      //Obtener unreadMailCount
      count = 1;
      s = "";
      while (count<5){
        s= s+String.valueOf(frame[count]);
        count++;
      }
      unreadMailCount = Integer.parseInt(s);

      //Obtener numero de archivos
      s="";
      // The counter carries on from 5, so the file count reads bytes 5-8, the buddy requests read
      // bytes 9-12, and the blog comments read bytes 13-16.
      while(count<9){
        s=s +String.valueOf(frame[count]);
        count++;
      }
      fileCount=Integer.parseInt(s);

      //Obtener numero de peticiones de amistad
      s="";
      while(count<13){
        s=s+String.valueOf(frame[count]);
        count++;
      }
      buddyRequestCount=Integer.parseInt(s);

      //Obtener comentarios del blog
      s="";
      while(count<17){
        s=s+String.valueOf(frame[count]);
        count++;
      }
      blogCommentCount=Integer.parseInt(s);
    // Type 18 falls through to here, and this branch only breaks.
    default:
        break;
    }
  }
}
