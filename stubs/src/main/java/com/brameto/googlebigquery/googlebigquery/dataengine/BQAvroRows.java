// Stand-in for the JDBC driver's high-throughput reader: the rows of a read session's stream,
// decoded from Avro into rows as the REST API gives them, so that one conversion serves both.
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.services.bigquery.model.TableCell;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableRow;
import com.google.cloud.bigquery.storage.v1beta1.BigQueryStorageClient;
import com.google.cloud.bigquery.storage.v1beta1.Storage;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

public final class BQAvroRows
{
    /** BigQuery's NUMERIC keeps 9 digits after the point. */
    private static final int NUMERIC_SCALE = 9;

    private BQAvroRows()
    {
    }

    /**
     * Reads the session's first stream, which holds all the rows.
     */
    public static List<TableRow> read(BigQueryStorageClient in_client,
                                      Storage.ReadSession in_session,
                                      List<TableFieldSchema> in_fields) throws IOException
    {
        Schema schema = new Schema.Parser().parse(in_session.getAvroSchema().getSchema());
        GenericDatumReader<GenericRecord> reader = new GenericDatumReader<>(schema);
        Storage.ReadRowsRequest request = Storage.ReadRowsRequest.newBuilder()
                .setReadPosition(Storage.StreamPosition.newBuilder().setStream(in_session.getStreams(0))).build();
        List<TableRow> rows = new ArrayList<>();
        for (Storage.ReadRowsResponse response : in_client.readRowsCallable().call(request))
        {
            BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(response.getAvroRows().getSerializedBinaryRows().toByteArray(), null);
            for (long i = 0; i < response.getAvroRows().getRowCount(); i++)
            {
                rows.add(toRow(reader.read(null, decoder), in_fields));
            }
        }
        return rows;
    }

    private static TableRow toRow(GenericRecord in_record, List<TableFieldSchema> in_fields)
    {
        List<TableCell> cells = new ArrayList<>();
        for (TableFieldSchema field : in_fields)
        {
            cells.add(new TableCell().setV(toCell(field, in_record.get(field.getName()), "REPEATED".equals(field.getMode()))));
        }
        return new TableRow().setF(cells);
    }

    /**
     * An Avro value as the REST API encodes it: scalars as strings, TIMESTAMP in seconds.
     */
    private static Object toCell(TableFieldSchema in_field, Object in_value, boolean in_repeated)
    {
        if (null == in_value)
        {
            return null;
        }
        if (in_repeated)
        {
            List<TableCell> items = new ArrayList<>();
            for (Object item : (List<?>) in_value)
            {
                items.add(new TableCell().setV(toCell(in_field, item, false)));
            }
            return items;
        }
        switch (in_field.getType())
        {
            case "RECORD":
            case "STRUCT":
                return toRow((GenericRecord) in_value, in_field.getFields());
            case "NUMERIC":
                ByteBuffer buffer = ((ByteBuffer) in_value).duplicate();
                byte[] unscaled = new byte[buffer.remaining()];
                buffer.get(unscaled);
                return new BigDecimal(new BigInteger(unscaled), NUMERIC_SCALE).stripTrailingZeros().toPlainString();
            case "TIMESTAMP":
                return BigDecimal.valueOf((Long) in_value, 6).toPlainString();
            case "TIME":
                return LocalTime.ofNanoOfDay((Long) in_value * 1000).toString();
            case "DATE":
                return LocalDate.ofEpochDay((Integer) in_value).toString();
            default:
                return in_value.toString();
        }
    }
}
