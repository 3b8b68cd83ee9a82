/*
 * Holds one subject's study record: the subject, the study, completed and future visits, the keys
 * of the current visit and procedure, and lock flags. The whole object converts to and from JSON
 * through gson(). getVisits merges the completed and future lists into one display order, and
 * every lookup method walks that order, so each lookup rebuilds and re-sorts the list.
 * initializeProcedure attaches earlier completed procedures and answers taken from completed
 * visits, then sets access-error fields from the user's study role or the procedure's access
 * lists. Static AES helpers derive a key from a password and salt, and store the random IV ahead
 * of the ciphertext in Base64.
 */
package io.peltenor.webservice.data;

import com.valdatra.util.Util;

import java.security.AlgorithmParameters;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SubjectBinder extends BaseDataObject
{
  public static final Integer S_CHANGE_REASON_INITIAL_VALUE = new Integer(0);
  public static final Integer S_CHANGE_REASON_CLARIFICATION_NEW_INFO = new Integer(1);
  public static final Integer S_CHANGE_REASON_ERROR = new Integer(2);
  public static final Integer S_CHANGE_REASON_OTHER = new Integer(10);
  /**
   * Role codes; initializeProcedureSecurity compares study.getUserRole against S_ROLE_INVESTIGATOR
   * only.
   */
  public static final Integer S_ROLE_INVESTIGATOR = new Integer(1);
  public static final Integer S_ROLE_COORDINATOR = new Integer(2);
  public static final Integer S_ROLE_READ_ONLY = new Integer(3);

  protected CrioSubject subject;
  
  protected Date subjectBinderLastUpdated;

  protected CrioStudy study;

  protected List<Visit> completedVisits;

  protected List<Visit> futureVisits;
  
  protected Long currentVisitStudyProcedureKey;

  protected Long currentVisitStudyVisitKey;

  protected Long currentVisitSubjectVisitKey;
  
  protected boolean lockCurrentProcedure = false;

  protected boolean lockNextProcedure = false;

  protected String lockError;

  /**
   * Inverse of toJson; it reads back the same field set that gson writes.
   */
  public static SubjectBinder createFromJson(String json)
  {
    return gson().fromJson(json, SubjectBinder.class);
  }
  
  public String toJson()
  {
    return gson().toJson(this);
  }
 
  public CrioSubject getSubject()
  {
    return subject;
  }

  public void setSubject(CrioSubject subject)
  {
    this.subject = subject;
  }

  public Date getSubjectBinderLastUpdated()
  {
    return subjectBinderLastUpdated;
  }

  public void setSubjectBinderLastUpdated(Date subjectBinderLastUpdated)
  {
    this.subjectBinderLastUpdated = subjectBinderLastUpdated;
  }

  public CrioStudy getStudy()
  {
    return study;
  }

  public void setStudy(CrioStudy study)
  {
    this.study = study;
  }

  public List<Visit> getCompletedVisits()
  {
    return completedVisits;
  }

  public void setCompletedVisits(List<Visit> completedVisits)
  {
    this.completedVisits = completedVisits;
  }

  public List<Visit> getFutureVisits()
  {
    return futureVisits;
  }

  public void setFutureVisits(List<Visit> futureVisits)
  {
    this.futureVisits = futureVisits;
  }
  
  /**
   * Both visit lists must be non-null, since addAll throws on null. Visits whose visitOrder equals
   * zero are placed by visit date, and all others by visitOrder. The result has undated zero-order
   * visits first, then ordered visits with dated zero-order visits slotted in by date. Ad hoc
   * visits are further repositioned by visitsMerged.add as they arrive.
   */
  public List<Visit> getVisits()
  {
    List<Visit> allVisits = new ArrayList<Visit>();
    allVisits.addAll(getCompletedVisits());
    allVisits.addAll(getFutureVisits());
    
    List<Visit> visitsZero = new ArrayList<Visit>();
    List<Visit> visitsOrdered = new ArrayList<Visit>();

    // Ad hoc visits are placed right after the last visit that has a visit date
    List<Visit> visitsMerged = new ArrayList<Visit>()
    {
      public boolean add(Visit visit)
      {
        // Non-ad-hoc visits are simply appended. The indexed add(i+1, visit) below is not
        // overridden, so inserting does not recurse into this method.
        if(!visit.getIsTypeAdHoc())
        {
          return super.add(visit);
        }
        
        for(int i = size() - 1; i >= 0; i--)
        {
          Visit visitExisting = get(i);
          if(visitExisting.getVisitDate() != null)
          {
            add(i+1, visit);
            visit = null;
            break;
          }
        }
        
        // No earlier visit had a date, for example when the list is still empty, so the ad hoc
        // visit goes at the end.
        if(visit != null)
        {
          return super.add(visit);
        }
        
        return true;
      }
    };
    
    // Sort into ordered and zero ordered visits
    for(Visit visit : allVisits)
    {
      if(Util.S_INTEGER_ZERO.equals(visit.getVisitOrder()))
      {
        visitsZero.add(visit);
      }
      else
      {
        visitsOrdered.add(visit);
      }
    }
    
    // Sort on visit order
    Collections.sort(visitsOrdered, new Comparator<Visit>()
    {
      @Override
      public int compare(Visit visit1, Visit visit2)
      {
        return visit1.getVisitOrder().compareTo(visit2.getVisitOrder());
      }
    });

    // Sort on visit date
    Collections.sort(visitsZero, new Comparator<Visit>()
    {
      @Override
      public int compare(Visit visit1, Visit visit2)
      {
        Date visitDate1 = visit1.getVisitDate();
        Date visitDate2 = visit2.getVisitDate();

        // Null dates sort after all dated visits, and two null dates count as equal. Sorted days
        // {null, 10, 3} become {3, 10, null}.
        if(visitDate1 == null && visitDate2 != null)
        {
          return 1;
        }
        else if(visitDate1 != null && visitDate2 == null)
        {
          return -1;
        }
        else if(visitDate1 == null && visitDate2 == null)
        {
          return 0;
        }

        return visitDate1.compareTo(visitDate2);
      }
    });

    // Add leading zero ordered visits that have no visit date
    while(!visitsZero.isEmpty())
    {
      Visit visitZero = visitsZero.get(0);
      if(visitZero.getVisitDate() != null)
      {
        break;
      }

      visitsMerged.add(visitZero);
      visitsZero.remove(0);
    }

    // No dated zero-order visits remain, so the ordered visits follow in visitOrder with nothing
    // to interleave.
    if(visitsZero.isEmpty())
    {
      visitsMerged.addAll(visitsOrdered);
      return visitsMerged;
    }
    
    // Interleave zero ordered visits by visit date
    Visit visitZeroNext = visitsZero.get(0);
    visitsZero.remove(0);
    
    for(Iterator<Visit> visitOrdered = visitsOrdered.iterator(); visitOrdered.hasNext(); )
    {
      Visit visitNext = visitOrdered.next();

      // An undated ordered visit is emitted at once and leaves the waiting zero-order visit for
      // the next dated one.
      if(visitNext.getVisitDate() == null)
      {
        visitsMerged.add(visitNext);
        continue;
      }

      if(visitZeroNext != null)
      {
        // On a tie or an earlier date the ordered visit goes first. Otherwise the waiting visit is
        // emitted, and further zero-order visits are emitted until one dates on or after
        // visitNext, which then becomes the waiting visit. Example with days: ordered A(5), B(20)
        // and zero-order 1, 10, 25 give 1, A, 10, B, 25.
        if(visitNext.getVisitDate().before(visitZeroNext.getVisitDate()) || visitNext.getVisitDate().equals(visitZeroNext.getVisitDate()))
        {
          visitsMerged.add(visitNext);
          continue;
        }
  
        visitsMerged.add(visitZeroNext);
        visitZeroNext = null;
  
        while(!visitsZero.isEmpty())
        {
          visitZeroNext = visitsZero.get(0);
          visitsZero.remove(0);
            
          if(visitNext.getVisitDate().before(visitZeroNext.getVisitDate()) || visitNext.getVisitDate().equals(visitZeroNext.getVisitDate()))
          {
            break;
          }
          
          visitsMerged.add(visitZeroNext);
          visitZeroNext = null;
        }
      }
      
      visitsMerged.add(visitNext);
    }
    
    // The waiting visit dates after every ordered visit, so it follows them. It is followed by any
    // zero-order visits still left, in date order.
    if(visitZeroNext != null)
    {
      visitsMerged.add(visitZeroNext);
    }
    
    while(!visitsZero.isEmpty())
    {
      visitZeroNext = visitsZero.get(0);
      visitsZero.remove(0);
      visitsMerged.add(visitZeroNext);
    }
    
    return visitsMerged;
  }
  
  /**
   * A known subject visit key is preferred. Otherwise the match falls back to the study visit key.
   */
  public Visit findVisitByVisit(Visit visit)
  {
    if(visit.getSubjectVisitKey() != null)
    {
      return findVisitBySubjectVisitKey(visit.getSubjectVisitKey());
    }

    return findVisitByStudyVisitKey(visit.getStudyVisitKey());
  }
  
  /**
   * studyVisitKey must be non-null because equals is called on it. Returns the first match in
   * getVisits order, or null when none matches.
   */
  public Visit findVisitByStudyVisitKey(Long studyVisitKey)
  {
    for(Visit visit : getVisits())
    {
      if(studyVisitKey.equals(visit.getStudyVisitKey()))
      {
        return visit;
      }
    }
    
    return null;
  }
  
  /**
   * Only ad hoc visits are checked. A null argument never matches, because a null subject visit
   * key on a visit is skipped.
   */
  public Visit findUnscheduledVisitBySubjectVisitKey(Long subjectVisitKey)
  {
    for(Visit visit : getVisits())
    {
      if(visit.getIsTypeAdHoc())
      {
        if(visit.getSubjectVisitKey() != null && visit.getSubjectVisitKey().equals(subjectVisitKey))
        {
          return visit;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Keeps getVisits order, so the result follows the merged display order.
   */
  public List<Visit> getUnscheduledVisitsNotCancelled()
  {
    List<Visit> unscheduledVisits = new ArrayList<Visit>();
    for(Visit visit : getVisits())
    {
      if(visit.getIsTypeAdHoc() && !visit.getIsStatusCancelled())
      {
        unscheduledVisits.add(visit);
      }
    }
    
    return unscheduledVisits;
  }
  
  /**
   * subjectVisitKey must be non-null. Visits without a subject visit key never match.
   */
  public Visit findVisitBySubjectVisitKey(Long subjectVisitKey)
  {
    for(Visit visit : getVisits())
    {
      if(subjectVisitKey.equals(visit.getSubjectVisitKey()))
      {
        return visit;
      }
    }
    
    return null;
  }

  /**
   * The pruning runs first so that the removed future visits are not processed below. Visits
   * scheduled for today are skipped here and keep their full content.
   */
  public void optimizeForClientTransfer()
  {
    removeFutureVisitsWithNoAppointment();
    
    for(Visit visit : getVisits())
    {
      if(!visit.getIsScheduledForToday())
      {
        visit.optimizeForClientTransfer();
      }
    }
  }

  /**
   * Builds a new list and swaps it in rather than removing in place. The list object previously
   * held in futureVisits is left unchanged.
   */
  public void removeFutureVisitsWithNoAppointment()
  {
    List<Visit> futureVisits = new ArrayList<Visit>();
    for(Visit visit : getFutureVisits())
    {
      if(visit.getAppointment() == null)
      {
        continue;
      }

      futureVisits.add(visit);
    }
    setFutureVisits(futureVisits);
  }
  
  /**
   * Instance form of the static method below, using this binder's study and completed visits.
   */
  public void initializeProcedure(Long userKey, Visit visit, Procedure procedure)
  {
    initializeProcedure(userKey, visit, procedure, getStudy(), getCompletedVisits());
  }
  
  /**
   * Multi-record procedures get no history lookup. Question history is filled only when at least
   * one past procedure was found, and each question lookup scans the completed visits again. The
   * answer snapshot is taken after history is attached and before the access check.
   */
  public static void initializeProcedure(Long userKey, Visit visit, Procedure procedure, CrioStudy study, List<Visit> completedVisits)
  {
    if(!procedure.getIsDisplayTypeMultiRecord())
    {
      List<Procedure> proceduresPastCompleted = findPastCompletedProceduresByStudyProcedureKey(visit, procedure.getStudyProcedureKey(), completedVisits);
      procedure.setPastCompletedProcedures(proceduresPastCompleted);

      if(proceduresPastCompleted != null && !proceduresPastCompleted.isEmpty())
      {
        for(ProcedureQuestion question : procedure.getQuestions())
        {
          question.setPastCompletedQuestions(findPastCompletedQuestionsByStudyProcedureQuestionKey(visit, procedure.getStudyProcedureKey(), question.getStudyProcedureQuestionKey(), completedVisits));
        }
      }
    }
    
    procedure.createSnapshotOfPreviousAnswers();
    
    initializeProcedureSecurity(userKey, procedure, study);
  }
  
  /**
   * Both error fields are cleared first, so an earlier result cannot linger. At most one of the
   * three access types applies, tested in this order.
   */
  public static void initializeProcedureSecurity(Long userKey, Procedure procedure, CrioStudy study)
  {
    procedure.setSecurityRoleErrorType(null);
    procedure.setSecurityRoleErrorDetails(null);
    
    if(procedure.getIsSecurityAccessTypeInvestigatorsOnly())
    {
      Integer userRole = study.getUserRole(userKey);
      // A null role also fails this check, so only the investigator role code passes.
      if(!S_ROLE_INVESTIGATOR.equals(userRole))
      {
        procedure.setSecurityRoleErrorType(Procedure.S_SECURITY_ACCESS_TYPE_INVESTIGATORS_ONLY);
      }
    }
    else if(procedure.getIsSecurityAccessTypeSpecificUsers())
    {
      List<Long> userKeysWithAccess = Util.splitLongValues(",", procedure.getSecurityUserKeysWithAccess());
      // When the split yields null, no error is set. Example: keys "4,9" and user 7 give an error
      // whose details are the names of users 4 and 9, joined with ", ".
      if(userKeysWithAccess != null)
      {
        if(!userKeysWithAccess.contains(userKey))
        {
          procedure.setSecurityRoleErrorType(Procedure.S_SECURITY_ACCESS_TYPE_SPECIFIC_USERS);
          
          List<String> users = new ArrayList<String>();
          for(CrioStudyUser crioStudyUser : study.getCrioStudyUsers())
          {
            if(userKeysWithAccess.contains(crioStudyUser.getUserKey()))
            {
              users.add(crioStudyUser.getFirstName() + " " + crioStudyUser.getLastName());
            }
          }
          
          procedure.setSecurityRoleErrorDetails(Util.join(", ", users));
        }
      }
    }
    else if(procedure.getIsSecurityAccessTypeRegulatoryDuties())
    {
      List<Long> userKeysWithAccess = Util.splitLongValues(",", procedure.getSecurityUserKeysWithAccess());
      
      // Without configured duty names, every user gets the error and a fixed message. Otherwise, a
      // user missing from the key list gets the duty names as details.
      if(Util.isBlankOrNull(procedure.getSecurityRegulatoryDutyNamesWithAccess()))
      {
        procedure.setSecurityRoleErrorType(Procedure.S_SECURITY_ACCESS_TYPE_REGULATORY_DUTIES);
        procedure.setSecurityRoleErrorDetails("No Duties Configured");
      }
      else if(Util.isEmptyOrNull(userKeysWithAccess) || !userKeysWithAccess.contains(userKey))
      {
        procedure.setSecurityRoleErrorType(Procedure.S_SECURITY_ACCESS_TYPE_REGULATORY_DUTIES);
        procedure.setSecurityRoleErrorDetails(procedure.getSecurityRegulatoryDutyNamesWithAccess());
      }
    }
  }
  

  public List<Procedure> findPastCompletedProceduresByStudyProcedureKey(Visit visitCurrent, Long studyProcedureKey)
  {
    return findPastCompletedProceduresByStudyProcedureKey(visitCurrent, studyProcedureKey, getCompletedVisits());
  }
  
  /**
   * Walks completed visits from last to first, so the result lists later entries first. Example:
   * current order 3 and completed orders 1, 2, 3, 4 yield procedures from 2, then 1.
   */
  public static List<Procedure> findPastCompletedProceduresByStudyProcedureKey(Visit visitCurrent, Long studyProcedureKey, List<Visit> completedVisits)
  {
    List<Procedure> pastProcedures = new ArrayList<Procedure>();
    for(int i = completedVisits.size() - 1; i >= 0; i--)
    {
      Visit visit = completedVisits.get(i);
      
      boolean isSameAndBeforeDate = false;
      // When either visit is ad hoc, the comparison uses completion dates when both exist, and
      // otherwise visit dates, which must then both be non-null. Scheduled pairs compare
      // visitOrder strictly.
      if(visitCurrent.getIsTypeAdHoc() || visit.getIsTypeAdHoc())
      {
        if(visitCurrent.getDateCompleted() != null && visit.getDateCompleted() != null)
        {
          isSameAndBeforeDate = visit.getDateCompleted().compareTo(visitCurrent.getDateCompleted()) < 0;
        }
        else
        {
          isSameAndBeforeDate = visit.getVisitDate().compareTo(visitCurrent.getVisitDate()) < 0;
        }
      }
      else
      {
        isSameAndBeforeDate = visit.getVisitOrder().intValue() < visitCurrent.getVisitOrder().intValue();
      }
      
      if(isSameAndBeforeDate)
      {
        Procedure procedure = visit.findProcedureByStudyProcedureKey(studyProcedureKey);
        if(procedure != null && (procedure.getIsStatusCompleted() || procedure.getIsStatusPartiallyCompleted()))
        {
          // Back-links the stored procedure to its visit so that
          // getPastCompletedQuestionsForPastProcedures can copy the visit onto each question.
          procedure.setVisit(visit);
          pastProcedures.add(procedure);
        }
      }
    }
    
    return pastProcedures;
  }
  
  public List<ProcedureQuestion> findPastCompletedQuestionsByStudyProcedureQuestionKey(Visit visitCurrent, Long studyProcedureKey, Long studyProcedureQuestionKey)
  {
    return findPastCompletedQuestionsByStudyProcedureQuestionKey(visitCurrent, studyProcedureKey, studyProcedureQuestionKey, getCompletedVisits());
  }
  
  public static List<ProcedureQuestion> findPastCompletedQuestionsByStudyProcedureQuestionKey(Visit visitCurrent, Long studyProcedureKey, Long studyProcedureQuestionKey, List<Visit> completedVisits)
  {
    return getPastCompletedQuestionsForPastProcedures(studyProcedureQuestionKey, findPastCompletedProceduresByStudyProcedureKey(visitCurrent, studyProcedureKey, completedVisits));
  }
  
  /**
   * Keeps the order of pastProcedures. A question is kept only when its answer has non-whitespace
   * text, and it receives its procedure's visit.
   */
  public static List<ProcedureQuestion> getPastCompletedQuestionsForPastProcedures(Long studyProcedureQuestionKey, List<Procedure> pastProcedures)
  {
    List<ProcedureQuestion> pastQuestions = new ArrayList<ProcedureQuestion>();
    for(Procedure procedure : pastProcedures)
    {
      ProcedureQuestion question = procedure.findQuestionByStudyProcedureQuestionKey(studyProcedureQuestionKey);
      if(question != null && question.getAnswer() != null && question.getAnswer().trim().length() != 0)
      {
        question.setVisit(procedure.getVisit());
        pastQuestions.add(question);
      }
    }
    
    return pastQuestions;
  }
  
  /**
   * Salt used by the two-argument aesEncrypt and aesDecrypt. Text from one is readable by the
   * other only with the same password.
   */
  private static final String ENCRYPTION_SALT = "ENCRYPTION_SALT_PLACEHOLDER";

  /**
   * PBKDF2 with HMAC-SHA1 runs 1000 iterations and produces 256 bits, which are rewrapped as an
   * AES key. Salt bytes use the platform default charset, so both sides must encode the salt the
   * same way.
   */
  public static SecretKey generateAesKey(String passwordString, String salt) throws Exception 
  {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec keySpec = new PBEKeySpec(passwordString.toCharArray(), salt.getBytes(), 1000, 256);
        SecretKey tmpKey = keyFactory.generateSecret(keySpec);
        tmpKey = new SecretKeySpec(tmpKey.getEncoded(), "AES");
        return tmpKey;        
  }

  /**
   * Initialising without an IV lets the provider pick a random 16-byte IV, read back through
   * getParameters. Output is Base64 of IV plus ciphertext. For example, a 5-byte message pads to
   * 16 bytes, totals 32 bytes, and encodes to 44 characters.
   */
  public static String aesEncrypt(String passwordString, String salt, String message) throws Exception
  {
    SecretKey key = generateAesKey(passwordString, salt);
    
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, key);
    AlgorithmParameters params = c.getParameters();
    byte[] iv = params.getParameterSpec(IvParameterSpec.class).getIV();
    byte[] cipherData = c.doFinal(message.getBytes("UTF-8"));
    
    // Generate final package: IV followed by the cipher data
    byte[] buffer = new byte[iv.length + cipherData.length];
    System.arraycopy(iv, 0, buffer, 0, iv.length);
    System.arraycopy(cipherData, 0, buffer, iv.length, cipherData.length);
    byte[] data64 = Base64.encodeBase64(buffer);
    
    return new String(data64);
  }
  
  public static String aesEncrypt(String passwordString, String message) throws Exception
  {
    return aesEncrypt(passwordString, ENCRYPTION_SALT, message);
  }
  
  /**
   * The first 16 decoded bytes are taken as the IV and the rest as ciphertext. Input that decodes
   * to fewer than 16 bytes throws on the array size. A BadPaddingException, which a wrong password
   * or salt commonly causes, returns null. Other failures propagate.
   */
  public static String aesDecrypt(String passwordString, String salt, String cipherText) throws Exception
  {
    try
    {
      SecretKey key = generateAesKey(passwordString, salt);

      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      byte[] dataWithIV = Base64.decodeBase64(cipherText.getBytes());
      byte[] ivc = new byte[16];
      byte[] bytesWithoutIV = new byte[dataWithIV.length - 16];
      System.arraycopy(dataWithIV, 0, ivc, 0, 16);
      System.arraycopy(dataWithIV, 16, bytesWithoutIV, 0, bytesWithoutIV.length);

      c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivc));
      byte[] message = c.doFinal(bytesWithoutIV);

      return new String(message, "UTF-8");
    }
    catch(BadPaddingException bpe)
    {
      return null;
    }
  }
  
  /**
   * Pairs with the two-argument aesEncrypt through the shared class salt.
   */
  public static String aesDecrypt(String passwordString, String cipherText) throws Exception
  {
    return aesDecrypt(passwordString, ENCRYPTION_SALT, cipherText);
  }
  
  public Long getCurrentVisitStudyVisitKey()
  {
    return currentVisitStudyVisitKey;
  }
  
  public void setCurrentVisitStudyVisitKey(Long currentVisitStudyVisitKey)
  {
    this.currentVisitStudyVisitKey = currentVisitStudyVisitKey;
  }
  
  public Long getCurrentVisitSubjectVisitKey()
  {
    return currentVisitSubjectVisitKey;
  }
  
  public void setCurrentVisitSubjectVisitKey(Long currentVisitSubjectVisitKey)
  {
    this.currentVisitSubjectVisitKey = currentVisitSubjectVisitKey;
  }
  
  public Long getCurrentVisitStudyProcedureKey()
  {
    return currentVisitStudyProcedureKey;
  }

  public void setCurrentVisitStudyProcedureKey(Long currentVisitStudyProcedureKey)
  {
    this.currentVisitStudyProcedureKey = currentVisitStudyProcedureKey;
  }
  
  public boolean getLockCurrentProcedure()
  {
    return lockCurrentProcedure;
  }

  public void setLockCurrentProcedure(boolean lockCurrentProcedure)
  {
    this.lockCurrentProcedure = lockCurrentProcedure;
  }
  
  public boolean getLockNextProcedure()
  {
    return lockNextProcedure;
  }

  public void setLockNextProcedure(boolean lockNextProcedure)
  {
    this.lockNextProcedure = lockNextProcedure;
  }
  
  public String getLockError()
  {
    return lockError;
  }
  
  public void setLockError(String lockError)
  {
    this.lockError = lockError;
  }
}
