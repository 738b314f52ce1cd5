/*
 * Converts `Date`-valued fields to and from binary forms in the marshalling context's buffer,
 * choosing a time-of-day, calendar-date or full-timestamp encoding by which annotation the field
 * carries. `marshall` and `unmarshall` each pick a byte order, wrap the context buffer in a
 * `BinaryPacker` and hand off to a private encode/decode pair for that annotation. Each pair must
 * agree on precision or type, time zone and field order, or bytes written cannot be read back.
 * Numeric layouts work on raw epoch milliseconds, while BCD layouts go through a
 * `GregorianCalendar` in the annotation's zone (the default zone when blank). Decoding always ends
 * in `createDateObject`, which builds the field's declared type from epoch milliseconds.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpDate;
import ru.evdebex.jump.annotation.JumpTime;
import ru.evdebex.jump.annotation.JumpTimestamp;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;

/**
 * Lists the three annotations this marshaller handles; a field must carry one of them to reach the
 * encode and decode paths below.
 */
@TypeMarshaller.SupportedTypes({JumpTime.class, JumpDate.class, JumpTimestamp.class})
public class TimeMarshaller implements TypeMarshaller {

    // 86,400,000 milliseconds; the product fits in int before widening, and keeping it long makes
    // the multiplications in the decoders long arithmetic.
    public static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

    @Override
    public void marshall(Field field, Object value, MarshallingContext context) throws JumpException {
        // `java.sql.Date`, `Time` and `Timestamp` all extend `Date`, so any of them passes this
        // check.
        if (!(value instanceof Date)) {
            throw new JumpException(String.format("Time field %s of class %s must be Date, Time or Timestamp type", field.getName(), value.getClass().getName()));
        }
        // Little-endian is the default; `JumpByteOrder` overrides it per field, and `unmarshall`
        // repeats the same rule so both directions match.
        ByteOrder order = field.isAnnotationPresent(JumpByteOrder.class)
                ? field.getAnnotation(JumpByteOrder.class).littleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN
                : ByteOrder.LITTLE_ENDIAN;
        BinaryPacker packer = new BinaryPacker(context.getBuffer(), order);
        // The checks run in a fixed order, so a field carrying several of these annotations is
        // encoded as a timestamp first, then as a time, then as a date. With none of them, nothing
        // is written.
        if (field.isAnnotationPresent(JumpTimestamp.class)) {
            marshallTimestamp(packer, field, value, context, field.getAnnotation(JumpTimestamp.class));
        } else if (field.isAnnotationPresent(JumpTime.class)) {
            marshallTime(packer, field, value, context, field.getAnnotation(JumpTime.class));
        } else if (field.isAnnotationPresent(JumpDate.class)){
            marshallDate(packer, field, value, context, field.getAnnotation(JumpDate.class));
        }
    }

    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, MarshallingContext context) throws JumpException, BufferUnderflowException {
        ByteOrder order = field.isAnnotationPresent(JumpByteOrder.class)
                ? field.getAnnotation(JumpByteOrder.class).littleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN
                : ByteOrder.LITTLE_ENDIAN;
        BinaryPacker unpacker = new BinaryPacker(context.getBuffer(), order);
        if (field.isAnnotationPresent(JumpTimestamp.class)) {
            return unmarshallTimestamp(unpacker, field, type, context, field.getAnnotation(JumpTimestamp.class));
        } else if (field.isAnnotationPresent(JumpTime.class)) {
            return unmarshallTime(unpacker, field, type, context, field.getAnnotation(JumpTime.class));
        } else if (field.isAnnotationPresent(JumpDate.class)){
            return unmarshallDate(unpacker, field, type, context, field.getAnnotation(JumpDate.class));
        }
        // Reached only when the field carries none of the three supported annotations.
        throw new JumpException("Internal error");
    }

    //private methods

    private void marshallTime(BinaryPacker packer, Field field, Object value, MarshallingContext context, JumpTime timeAnnotation) throws JumpException{
        // Remainder after whole days, i.e. time of day in UTC, independent of the zone; for
        // example 90,061,000 ms (one day plus 1h1m1s) gives 3,661,000.
        long milliseconds = ((Date)value).getTime() % DAY_MILLIS;
        // The zone and calendar affect only the BCD branch; the numeric branches use the UTC
        // remainder above.
        TimeZone tz = timeAnnotation.timeZone().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(timeAnnotation.timeZone());
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setTime((Date) value);
        switch (timeAnnotation.precision()) {
            // For example 3,661,000 ms becomes 3661 s, then 1830 stored, so an odd second is lost;
            // the largest value, 43,199, fits in an unsigned short.
            case SECONDS:
                // stored with a two-second resolution
                packer.pushUnsignedShort((int) (milliseconds / 1000 / 2));
                break;
            case MILLISECONDS:
                // The remainder is below 86,400,000, so the cast to int cannot overflow.
                packer.pushInt((int) milliseconds);
                break;
            case BCD:
                // Three BCD bytes (hour, minute, second) taken from the calendar, so they are
                // local time in the annotation's zone, not the UTC remainder the other branches
                // use.
                packer.pushBcdByte(cal.get(GregorianCalendar.HOUR_OF_DAY));
                packer.pushBcdByte(cal.get(GregorianCalendar.MINUTE));
                packer.pushBcdByte(cal.get(GregorianCalendar.SECOND));
                break;
        }
    }

    private Object unmarshallTime(BinaryPacker unpacker, Field field, Class<?> type, MarshallingContext context, JumpTime timeAnnotation) throws JumpException, BufferUnderflowException{
        long milliseconds = 0;
        TimeZone tz = timeAnnotation.timeZone().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(timeAnnotation.timeZone());
        GregorianCalendar cal = new GregorianCalendar(tz);
        switch (timeAnnotation.precision()) {
            case SECONDS:
                // Reverses the two-second packing, e.g. 1830 becomes 3,660,000 ms; the `1000L`
                // keeps the arithmetic in long.
                milliseconds = unpacker.popUnsignedShort() * 1000L * 2;
                break;
            case MILLISECONDS:
                milliseconds = unpacker.popInt();
                break;
            case BCD:
                // Year, month and date are pinned to fixed values so only the decoded hour, minute
                // and second vary. The result is an absolute instant in the zone rather than an
                // offset from midnight, as the other two branches produce.
                cal.set(GregorianCalendar.YEAR, 0);
                cal.set(GregorianCalendar.MONTH, 0);
                cal.set(GregorianCalendar.DATE, 0);
                cal.set(GregorianCalendar.HOUR_OF_DAY, unpacker.popBcdByte());
                cal.set(GregorianCalendar.MINUTE, unpacker.popBcdByte());
                cal.set(GregorianCalendar.SECOND, unpacker.popBcdByte());
                cal.set(GregorianCalendar.MILLISECOND, 0);
                milliseconds = cal.getTimeInMillis();
                break;
        }
        // Wraps the milliseconds in the field's declared type.
        return createDateObject(field, type, milliseconds);
    }


    private void marshallDate(BinaryPacker packer, Field field, Object value, MarshallingContext context, JumpDate dateAnnotation) throws JumpException {
        // As with time fields, the zone matters only for the BCD layouts; `SHORT` and `INT` count
        // whole UTC days.
        TimeZone tz = dateAnnotation.timeZone().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(dateAnnotation.timeZone());
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setTime((Date) value);
        // Integer division truncates toward zero, so 1 Jan 1970 12:00 UTC (43,200,000 ms) gives
        // day 0.
        int days = (int)(((Date)value).getTime() / DAY_MILLIS);
        switch (dateAnnotation.type()) {
            case SHORT:
                // A short holds ±32,767 days, roughly 89 years either side of 1970; out-of-range
                // values are rejected rather than truncated.
                if (days < Short.MIN_VALUE || days > Short.MAX_VALUE) {
                    throw new JumpException(String.format("Field '%s' of class '%s' is too short for days value %d",
                            field.getName(), field.getDeclaringClass().getName(), days));
                }
                packer.pushShort((short)days);
                break;
            case INT:
                packer.pushInt(days);
                break;
            // Only day and month are stored, two BCD bytes, so the year is lost and decoding takes
            // it from the current date.
            case SHORT_BCD:
                if (dateAnnotation.monthFirst()) {
                    // `Calendar` months are zero-based, so March (2) is written as 03; decoding
                    // subtracts one again.
                    packer.pushBcdByte(cal.get(GregorianCalendar.MONTH) + 1);
                    packer.pushBcdByte(cal.get(GregorianCalendar.DATE));
                } else {
                    packer.pushBcdByte(cal.get(GregorianCalendar.DATE));
                    packer.pushBcdByte(cal.get(GregorianCalendar.MONTH) + 1);
                }
                break;
            case LONG_BCD:
                if (dateAnnotation.monthFirst()) {
                    packer.pushBcdByte(cal.get(GregorianCalendar.MONTH) + 1);
                    packer.pushBcdByte(cal.get(GregorianCalendar.DATE));
                } else {
                    packer.pushBcdByte(cal.get(GregorianCalendar.DATE));
                    packer.pushBcdByte(cal.get(GregorianCalendar.MONTH) + 1);
                }
                // Only the last two digits of the year are kept, e.g. 2024 gives 24; the decoder
                // maps them back with a 1990s/2000s pivot.
                packer.pushBcdByte(cal.get(GregorianCalendar.YEAR) % 100);
                break;
            case FULL_BCD:
                if (dateAnnotation.monthFirst()) {
                    packer.pushBcdByte(cal.get(GregorianCalendar.MONTH) + 1);
                    packer.pushBcdByte(cal.get(GregorianCalendar.DATE));
                } else {
                    packer.pushBcdByte(cal.get(GregorianCalendar.DATE));
                    packer.pushBcdByte(cal.get(GregorianCalendar.MONTH) + 1);
                }
                // The year is split into century and year-in-century bytes, e.g. 2024 gives 20
                // then 24; the decoder reads them with a single `popBcdShort`.
                packer.pushBcdByte(cal.get(GregorianCalendar.YEAR) / 100);
                packer.pushBcdByte(cal.get(GregorianCalendar.YEAR) % 100);
                break;
            case FULL_BCD_YMD:
                // Year comes first in this layout, but the following day/month order still follows
                // `monthFirst`.
                packer.pushBcdByte(cal.get(GregorianCalendar.YEAR) / 100);
                packer.pushBcdByte(cal.get(GregorianCalendar.YEAR) % 100);
                if (dateAnnotation.monthFirst()) {
                    packer.pushBcdByte(cal.get(GregorianCalendar.MONTH) + 1);
                    packer.pushBcdByte(cal.get(GregorianCalendar.DATE));
                } else {
                    packer.pushBcdByte(cal.get(GregorianCalendar.DATE));
                    packer.pushBcdByte(cal.get(GregorianCalendar.MONTH) + 1);
                }
                break;
        }
    }

    private Object unmarshallDate(BinaryPacker unpacker, Field field, Class<?> type, MarshallingContext context, JumpDate dateAnnotation) throws JumpException, BufferUnderflowException {
        TimeZone tz = dateAnnotation.timeZone().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(dateAnnotation.timeZone());
        GregorianCalendar cal = new GregorianCalendar(tz);
        int year, month, date;
        long milliseconds = 0;
        switch (dateAnnotation.type()) {
            case SHORT:
                // `DAY_MILLIS` is long, so the short is widened before multiplying and cannot
                // overflow; the result is midnight UTC of that day.
                milliseconds = unpacker.popShort() * DAY_MILLIS;
                break;
            case INT:
                milliseconds = unpacker.popInt() * DAY_MILLIS;
                break;
            case SHORT_BCD:
                // A new calendar holds the current time, so every field not set here keeps today's
                // value. Time of day is zeroed to give midnight in the zone, and the year stays
                // the current year because none is stored.
                cal.set(GregorianCalendar.MILLISECOND, 0);
                cal.set(GregorianCalendar.SECOND, 0);
                cal.set(GregorianCalendar.MINUTE, 0);
                cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                if (dateAnnotation.monthFirst()) {
                    month = unpacker.popBcdByte();
                    date = unpacker.popBcdByte();
                } else {
                    date = unpacker.popBcdByte();
                    month = unpacker.popBcdByte();
                }
                // Stored months are 1-based; `Calendar` expects 0-based.
                cal.set(GregorianCalendar.MONTH, month - 1);
                cal.set(GregorianCalendar.DATE, date);
                milliseconds = cal.getTimeInMillis();
                break;
            case LONG_BCD:
                cal.set(GregorianCalendar.MILLISECOND, 0);
                cal.set(GregorianCalendar.SECOND, 0);
                cal.set(GregorianCalendar.MINUTE, 0);
                cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                if (dateAnnotation.monthFirst()) {
                    month = unpacker.popBcdByte();
                    date = unpacker.popBcdByte();
                } else {
                    date = unpacker.popBcdByte();
                    month = unpacker.popBcdByte();
                }
                year = unpacker.popBcdByte();
                // Two-digit years above 90 fall in the 1900s and the rest in the 2000s, so 95
                // gives 1995 and 24 gives 2024.
                cal.set(GregorianCalendar.YEAR, year > 90 ? (1900 + year) : (2000 + year));
                cal.set(GregorianCalendar.MONTH, month - 1);
                cal.set(GregorianCalendar.DATE, date);
                milliseconds = cal.getTimeInMillis();
                break;
            case FULL_BCD:
                cal.set(GregorianCalendar.MILLISECOND, 0);
                cal.set(GregorianCalendar.SECOND, 0);
                cal.set(GregorianCalendar.MINUTE, 0);
                cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                if (dateAnnotation.monthFirst()) {
                    month = unpacker.popBcdByte();
                    date = unpacker.popBcdByte();
                } else {
                    date = unpacker.popBcdByte();
                    month = unpacker.popBcdByte();
                }
                // The four-digit year is read as one value, matching the century and year bytes
                // written by `marshallDate`.
                year = unpacker.popBcdShort();
                cal.set(GregorianCalendar.YEAR, year);
                cal.set(GregorianCalendar.MONTH, month - 1);
                cal.set(GregorianCalendar.DATE, date);
                milliseconds = cal.getTimeInMillis();
                break;
            case FULL_BCD_YMD:
                cal.set(GregorianCalendar.MILLISECOND, 0);
                cal.set(GregorianCalendar.SECOND, 0);
                cal.set(GregorianCalendar.MINUTE, 0);
                cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                // Read before day and month, mirroring the `FULL_BCD_YMD` write order.
                year = unpacker.popBcdShort();
                cal.set(GregorianCalendar.YEAR, year);
                if (dateAnnotation.monthFirst()) {
                    month = unpacker.popBcdByte();
                    date = unpacker.popBcdByte();
                } else {
                    date = unpacker.popBcdByte();
                    month = unpacker.popBcdByte();
                }
                cal.set(GregorianCalendar.MONTH, month - 1);
                cal.set(GregorianCalendar.DATE, date);
                milliseconds = cal.getTimeInMillis();
                break;
        }
        return createDateObject(field, type, milliseconds);
    }


    private void marshallTimestamp(BinaryPacker packer, Field field, Object value, MarshallingContext context, JumpTimestamp annotation) throws JumpException {
        // Raw epoch milliseconds, used directly by the numeric layouts; the calendar serves the
        // BCD layout.
        long milliseconds = ((Date) value).getTime();
        TimeZone tz = annotation.timeZone().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(annotation.timeZone());
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setTime((Date) value);
        switch (annotation.type()) {
            case SECONDS:
                // Seconds must fit a signed int, roughly the years 1901 to 2038; outside that an
                // exception is thrown instead of wrapping.
                if (milliseconds / 1000 < Integer.MIN_VALUE || milliseconds / 1000 > Integer.MAX_VALUE) {
                    throw new JumpException(String.format("Field '%s' of class '%s' is too short for timestamp value %s",
                            field.getName(), field.getDeclaringClass().getName(), value));
                }
                packer.pushInt((int)(milliseconds / 1000));
                break;
            case MILLISECONDS:
                // The full long keeps every millisecond, so this layout round-trips exactly.
                packer.pushLong(milliseconds);
                break;
            case BCD_LONG:
                // Year, month, day, hour, minute and second in the annotation's zone, year with
                // width 2 and the rest with width 1, in the order `unmarshallTimestamp` reads
                // them; milliseconds are dropped.
                packer.pushBcd(cal.get(GregorianCalendar.YEAR), 2);
                packer.pushBcd(cal.get(GregorianCalendar.MONTH) + 1, 1);
                packer.pushBcd(cal.get(GregorianCalendar.DATE), 1);
                packer.pushBcd(cal.get(GregorianCalendar.HOUR_OF_DAY), 1);
                packer.pushBcd(cal.get(GregorianCalendar.MINUTE), 1);
                packer.pushBcd(cal.get(GregorianCalendar.SECOND), 1);
                break;
        }
    }

    private Object unmarshallTimestamp(BinaryPacker unpacker, Field field, Class<?> type, MarshallingContext context, JumpTimestamp annotation) throws BufferUnderflowException, JumpException {
        long milliseconds = 0;
        TimeZone tz = annotation.timeZone().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(annotation.timeZone());
        GregorianCalendar cal = new GregorianCalendar(tz);
        switch (annotation.type()) {
            case SECONDS:
                // The `1000L` forces long multiplication; in int, any timestamp past about 25 days
                // from the epoch would overflow.
                milliseconds = unpacker.popInt() * 1000L;
                break;
            case MILLISECONDS:
                milliseconds = unpacker.popLong();
                break;
            case BCD_LONG:
                // Each field is set on a calendar in the annotation's zone, so the decoded
                // wall-clock values become an instant in that zone.
                cal.set(GregorianCalendar.YEAR, (int)unpacker.popBcd(2));
                cal.set(GregorianCalendar.MONTH, (int)unpacker.popBcd(1) - 1);
                cal.set(GregorianCalendar.DATE, (int)unpacker.popBcd(1));
                cal.set(GregorianCalendar.HOUR_OF_DAY, (int)unpacker.popBcd(1));
                cal.set(GregorianCalendar.MINUTE, (int)unpacker.popBcd(1));
                cal.set(GregorianCalendar.SECOND, (int)unpacker.popBcd(1));
                // Without this, the fresh calendar would keep the millisecond of the current time.
                cal.set(GregorianCalendar.MILLISECOND, 0);
                milliseconds = cal.getTimeInMillis();
                break;
        }
        return createDateObject(field, type, milliseconds);
    }


    // Matches the requested class exactly, not by assignability, so `Object` or any other subclass
    // of `Date` is rejected with an exception.
    private Object createDateObject(Field field, Class<?> type, long milliseconds) throws JumpException {
        if (type == Date.class) {
            return new Date(milliseconds);
        } else if (type == java.sql.Date.class) {
            return new java.sql.Date(milliseconds);
        } else if (type == Time.class) {
            return new Time(milliseconds);
        } else if (type == Timestamp.class) {
            return new Timestamp(milliseconds);
        } else {
            throw new JumpException(String.format("Unsupported type field '%s' of class '%s'",
                    field.getName(), field.getDeclaringClass().getName()));
        }

    }
}
